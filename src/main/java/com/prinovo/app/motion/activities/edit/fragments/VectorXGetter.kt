/*
 * Reads the x component of a Vector3D, and INSTANCE is one shared function object.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Vector3D

internal class VectorXGetter : (Vector3D) -> Float {

    override fun invoke(it: Vector3D): Float {
        return it.x
    }

    companion object {
        @JvmField
        val INSTANCE = VectorXGetter()
    }
}
