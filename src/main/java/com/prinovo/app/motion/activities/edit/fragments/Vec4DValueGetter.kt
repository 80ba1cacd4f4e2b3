/*
 * Property reference to KeyableUserParameterValue.vec4DValue, callable as a getter taking a value.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

val Vec4DValueGetter = KeyableUserParameterValue::vec4DValue
