/*
 * Singleton KProperty1 that delegates to KeyableVisualEffectRef::locallyApplied, usable wherever a
 * property reference object is needed.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import kotlin.reflect.KProperty1

internal object EffectLocallyAppliedProperty : KProperty1<KeyableVisualEffectRef, Boolean> by KeyableVisualEffectRef::locallyApplied
