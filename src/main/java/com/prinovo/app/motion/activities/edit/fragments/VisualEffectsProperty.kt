/*
 * Holds a property reference to the visualEffects of SceneElement, visible only within this file.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement

private val VisualEffectsProperty = SceneElement::visualEffects
