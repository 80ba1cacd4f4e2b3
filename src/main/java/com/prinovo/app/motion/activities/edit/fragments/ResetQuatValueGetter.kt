/*
 * Function object returning a parameter value's keyable quaternion, or null when quatValue is
 * null, by delegating to that getter.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Quaternion
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

object ResetQuatValueGetter : (KeyableUserParameterValue) -> Keyable<Quaternion>? by KeyableUserParameterValue::quatValue
