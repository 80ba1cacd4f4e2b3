/*
 * Same lookup as ContourKnotsRef: indexing with a spline returns its knots.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCubicBSpline

class ContourKnotsRef2 {
    operator fun get(spline: KeyableCubicBSpline) = spline.knots
}
