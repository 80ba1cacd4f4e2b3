/*
 * Property reference to a user parameter value's keyframed vector; Vec3DLongClickListener uses it
 * as the last step of its accessor.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

internal val vec3DValueGetter = KeyableUserParameterValue::vec3DValue
