/*
 * Property reference to KeyableUserParameterValue.vec3DValue, same target as Vec3DValueGetter.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

val Vec3DValueReader = KeyableUserParameterValue::vec3DValue
