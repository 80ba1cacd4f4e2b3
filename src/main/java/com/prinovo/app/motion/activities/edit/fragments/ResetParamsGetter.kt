/*
 * Function object that returns an effect reference's parameter map by delegating invoke to the
 * parameters property getter.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef

object ResetParamsGetter : (KeyableVisualEffectRef) -> Map<String, KeyableUserParameterValue> by KeyableVisualEffectRef::parameters
