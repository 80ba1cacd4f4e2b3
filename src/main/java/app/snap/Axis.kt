package app.snap

/**
 * Axis used when specifying snapping to a specific location, representing the X or Y location for the snap
 */
enum class Axis {
    /**
     * X guides draw as vertical lines at pos.x, Y guides as horizontal lines.
     */
    X,
    Y
}
