/*
 * Get operator that maps a knot to its control point p, read as ref[knot].
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot

class ControlPointRef {
    operator fun get(knot: KeyableCBKnot) = knot.p
}
