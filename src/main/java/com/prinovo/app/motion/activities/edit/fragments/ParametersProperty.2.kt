/*
 * Holds a property reference to the parameters of KeyableVisualEffectRef, visible only within this
 * file.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef

private val ParametersProperty = KeyableVisualEffectRef::parameters
