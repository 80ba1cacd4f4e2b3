/*
 * Attaches a label resource id to a field or class, kept at runtime so reflection can read it.
 */
package com.prinovo.app.motion.scene.animators

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.CLASS)
annotation class UILabel(val resourceId: Int)
