/*
 * Exposes a knot's curveOut as a named singleton whose KProperty1 members all delegate to
 * KeyableCBKnot::curveOut.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.OptionalKeyableVector2D
import kotlin.reflect.KProperty1

internal object CurveOutPropertyRef : KProperty1<KeyableCBKnot, OptionalKeyableVector2D> by KeyableCBKnot::curveOut
