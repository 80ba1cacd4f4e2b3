/*
 * Property reference to SceneElement.liveShape, callable as a getter on an element.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement

val SceneElementLiveShapeAccessor = SceneElement::liveShape
