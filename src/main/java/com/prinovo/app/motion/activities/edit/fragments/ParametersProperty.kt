/*
 * Singleton KProperty1 delegating to KeyableVisualEffectRef::parameters; ChoiceElementUpdater puts
 * a lens on it to reach the effect's parameter map.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import kotlin.reflect.KProperty1

internal object ParametersProperty: KProperty1<KeyableVisualEffectRef, Map<String, KeyableUserParameterValue>> by KeyableVisualEffectRef::parameters
