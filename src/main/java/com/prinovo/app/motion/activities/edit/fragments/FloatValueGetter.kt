/*
 * Property reference to KeyableUserParameterValue.floatValue, callable as a getter taking a value.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

val FloatValueGetter = KeyableUserParameterValue::floatValue
