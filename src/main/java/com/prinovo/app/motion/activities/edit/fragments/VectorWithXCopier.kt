/*
 * A two-argument function that returns a copy of a Vector3D with x replaced and y and z kept.
 * invoke delegates to withX, and INSTANCE is shared.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Vector3D

internal class VectorWithXCopier : (Vector3D, Float) -> Vector3D {

    fun withX(vector: Vector3D, x: Float): Vector3D {
        return vector.copy(x = x)
    }

    override fun invoke(vector: Vector3D, x: Float): Vector3D {
        return withX(vector, x)
    }

    companion object {
        @JvmField
        val INSTANCE = VectorWithXCopier()
    }
}
