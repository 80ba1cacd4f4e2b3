package com.prinovo.app.motion.scene.liveshape

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

/** The live shape (a shape generated from parameters) of an element: its [id] in the catalogue and the element's values. */
data class LiveShapeRef(
    val id: String?,
    val paramValues: Map<String, KeyableUserParameterValue> = emptyMap(),
) {
    companion object {
        val NONE = LiveShapeRef(null)
    }
}
