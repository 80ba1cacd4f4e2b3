/*
 * Same delegation to KeyableVisualEffectRef::locallyApplied as EffectLocallyAppliedProperty;
 * ChoiceElementUpdater builds its flag lens on this object.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import kotlin.reflect.KProperty1

internal object LocallyAppliedProperty: KProperty1<KeyableVisualEffectRef, Boolean> by KeyableVisualEffectRef::locallyApplied
