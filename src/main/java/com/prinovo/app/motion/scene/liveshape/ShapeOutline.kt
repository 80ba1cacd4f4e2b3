package com.prinovo.app.motion.scene.liveshape

import com.prinovo.app.motion.scene.CompoundCubicBSpline
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.valueAtTime

/** The element's outline at [time] (a fraction of its span). */
fun getShapeOutline(el: SceneElement, time: Float): CompoundCubicBSpline = el.outline.valueAtTime(time)
