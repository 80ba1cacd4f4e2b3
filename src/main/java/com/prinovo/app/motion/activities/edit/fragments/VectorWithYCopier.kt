/*
 * A two-argument function that returns a copy of a Vector3D with y replaced and x and z kept.
 * invoke delegates to withY, and INSTANCE is shared.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Vector3D

internal class VectorWithYCopier : (Vector3D, Float) -> Vector3D {

    fun withY(vector: Vector3D, y: Float): Vector3D {
        return vector.copy(y = y)
    }

    override fun invoke(vector: Vector3D, y: Float): Vector3D {
        return withY(vector, y)
    }

    companion object {
        @JvmField
        val INSTANCE = VectorWithYCopier()
    }
}
