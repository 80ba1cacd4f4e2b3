/*
 * Rebuilds a quaternion from Euler angles, keeping its pitch and yaw and replacing the roll with
 * the given value.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Quaternion

internal object RollSetter: (Quaternion, Float) -> Quaternion {
    override fun invoke(p1: Quaternion, p2: Float): Quaternion {
        return Quaternion.fromEulerAngles(p1.pitch, p1.yaw, p2)
    }
}
