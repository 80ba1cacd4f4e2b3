/*
 * Holds axis-aligned rectangles given by their edges, with derived size and centre.
 */
package com.prinovo.app.motion.scene

/** An axis-aligned rectangle given by its edges. */
data class Rectangle(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val cx: Float get() = (left + right) / 2f
    val cy: Float get() = (top + bottom) / 2f

    val size: Vector2D get() = Vector2D(width, height)
    /**
     * False for zero-size or inverted edges, such as EMPTY, and also for NaN edges, since those
     * comparisons fail.
     */
    val isNotEmpty: Boolean get() = left < right && top < bottom

    companion object {
        val EMPTY = Rectangle(0f, 0f, 0f, 0f)
    }
}

val Rectangle.isFinite: Boolean get() = left.isFinite() && top.isFinite() && right.isFinite() && bottom.isFinite()
