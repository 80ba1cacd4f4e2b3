/*
 * Reads the y component of a Vector3D, and INSTANCE is one shared function object.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Vector3D

internal class VectorYGetter : (Vector3D) -> Float {

    override fun invoke(it: Vector3D): Float {
        return it.y
    }

    companion object {
        @JvmField
        val INSTANCE = VectorYGetter()
    }
}
