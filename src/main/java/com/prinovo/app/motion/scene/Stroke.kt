package com.prinovo.app.motion.scene

/**
 * Represents a single, continuous draw operation using a specific tool.
 * A stroke is composed of a series of points with associated pressure data.
 *
 * @param points A list of [StrokePoint]s that define the path and pressure of the stroke.
 * @param color The color of the stroke, using a [SolidColor] definition.
 * @param tool The [DrawingTool] used to create this stroke.
 * @param width The base width of the stroke.
 */
data class Stroke(
    val points: List<StrokePoint>,
    val color: SolidColor,
    val tool: DrawingTool,
    val width: Float
) {
    /**
     * EMPTY holds no points; copy() gives a stroke with the same white pen at width 10.
     */
    companion object {
        /**
         * Provides a default, empty stroke.
         */
        val EMPTY = Stroke(
            points = emptyList(),
            color = SolidColor.WHITE,
            tool = DrawingTool.PEN,
            width = 10f
        )
    }
}
