/*
 * Reads a quaternion's yaw angle and narrows it to Float.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Quaternion

internal object YawExtractor: (Quaternion) -> Float {
    override fun invoke(p1: Quaternion) = p1.yaw.toFloat()
}
