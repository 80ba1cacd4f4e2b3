/*
 * Field annotation, kept at runtime, carrying a slider's bounds and step count.
 */
package com.prinovo.app.motion.scene.animators

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class UIControlSlider(val max: Double, val min: Double, val steps: Int)
