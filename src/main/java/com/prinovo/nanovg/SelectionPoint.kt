/*
 * Holds one point with display flags, all defaulting to false.
 */
package com.prinovo.nanovg

import com.prinovo.app.motion.scene.Vector2D

data class SelectionPoint(
    val p: Vector2D,
    val active: Boolean = false,
    val selected: Boolean = false,
    val pivot: Boolean = false,
    val square: Boolean = false,
    val keyed: Boolean = false
)
