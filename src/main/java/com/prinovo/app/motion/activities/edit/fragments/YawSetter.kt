/*
 * Rebuilds a quaternion from Euler angles, keeping its pitch and roll and replacing the yaw with
 * the given value.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Quaternion

internal object YawSetter: (Quaternion, Float) -> Quaternion {
    override fun invoke(p1: Quaternion, p2: Float): Quaternion {
        return Quaternion.fromEulerAngles(p1.pitch, p2, p1.roll)
    }
}
