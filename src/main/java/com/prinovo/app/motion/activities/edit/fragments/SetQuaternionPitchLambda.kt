/*
 * Rebuilds a quaternion from Euler angles with a new pitch and keeps the old yaw and roll.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Quaternion

internal val SetQuaternionPitchLambda = { a: Quaternion, pitch: Float -> Quaternion.fromEulerAngles(pitch, a.yaw, a.roll) }
