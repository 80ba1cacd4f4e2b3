/*
 * Property reference to KeyableUserParameterValue.vec3DValue, same target as Vec3ValueAccessor.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

val Vec3DValueGetter = KeyableUserParameterValue::vec3DValue
