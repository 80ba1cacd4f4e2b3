/*
 * Acts as a reflective property reference to SceneElement.liveShape, typed LiveShapeRef by its
 * signature string; get casts the non-null receiver to SceneElement and returns that value.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import kotlin.jvm.internal.PropertyReference1Impl

private object SceneElementLiveShapeGetter22 : PropertyReference1Impl(SceneElement::class.java, "liveShape", "getLiveShape()Lcom/prinovo/app/motion/scene/liveshape/LiveShapeRef;", 0) {
    override fun get(receiver: Any): Any? {
        return (receiver as SceneElement).`liveShape`
    }
}
