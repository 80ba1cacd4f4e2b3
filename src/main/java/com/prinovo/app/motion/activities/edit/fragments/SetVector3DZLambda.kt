/*
 * Returns a copy of the vector with only z replaced; x and y are kept.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Vector3D

internal val SetVector3DZLambda = { a: Vector3D, z: Float -> a.copy(z = z) }
