/*
 * Map transform that returns the input map plus the parameter's name bound to the chosen value;
 * any existing entry under that name is replaced in the result.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.ChoiceInfo
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter

internal class ParameterValueAdder(val parameter: UserParameter, val choice: ChoiceInfo):
    (Map<String, KeyableUserParameterValue>) -> Map<String, KeyableUserParameterValue>
{
    override fun invoke(p1: Map<String, KeyableUserParameterValue>) =
            p1 + (parameter.name to KeyableUserParameterValue(choice.value))
}
