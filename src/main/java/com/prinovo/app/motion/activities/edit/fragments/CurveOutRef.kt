/*
 * Get operator that maps a knot to its curveOut value, read as ref[knot].
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot

class CurveOutRef {
    operator fun get(knot: KeyableCBKnot) = knot.curveOut
}
