/*
 * Property reference to KeyableUserParameterValue.quatValue, same target as QuatValueReader.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

val QuatValueGetter = KeyableUserParameterValue::quatValue
