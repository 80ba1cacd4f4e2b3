/*
 * Acts as a reflective property reference to LiveShapeRef.paramValues, a Map per its signature
 * string; get casts the receiver, so null or another type throws.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.liveshape.LiveShapeRef
import kotlin.jvm.internal.PropertyReference1Impl

private object LiveShapeParamValuesGetter3 : PropertyReference1Impl(LiveShapeRef::class.java, "paramValues", "getParamValues()Ljava/util/Map;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as LiveShapeRef).`paramValues`
    }
}
