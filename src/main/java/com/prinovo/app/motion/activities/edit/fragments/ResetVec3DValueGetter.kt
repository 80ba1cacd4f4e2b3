/*
 * Property reference to a user parameter value's keyframed vector, used as the last step of a lens
 * chain.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

internal val ResetVec3DValueGetter = KeyableUserParameterValue::vec3DValue
