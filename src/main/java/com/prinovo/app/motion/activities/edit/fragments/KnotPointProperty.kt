/*
 * Exposes a knot's point p as a named singleton that delegates its KProperty1 members to
 * KeyableCBKnot::p.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.KeyableVector2D
import kotlin.reflect.KProperty1

internal object KnotPointProperty : KProperty1<KeyableCBKnot, KeyableVector2D> by KeyableCBKnot::p
