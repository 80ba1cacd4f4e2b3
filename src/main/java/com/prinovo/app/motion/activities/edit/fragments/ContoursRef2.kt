/*
 * Identical to ContoursRef: indexing with a compound spline returns its contours.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline

class ContoursRef2 {
    operator fun get(it: KeyableCompoundCubicBSpline) = it.contours
}
