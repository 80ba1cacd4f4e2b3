/*
 * Reads a quaternion's pitch as a Float; SetQuaternionPitchLambda is its setter counterpart.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Quaternion

internal val quaternionPitchLambda = { quaternion: Quaternion -> quaternion.pitch.toFloat() }
