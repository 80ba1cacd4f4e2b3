/*
 * Field annotation, kept at runtime, giving resource ids for a switch's on and off labels.
 */
package com.prinovo.app.motion.scene.animators

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class UIControlSwitch(val onResourceId: Int, val offResourceId: Int)
