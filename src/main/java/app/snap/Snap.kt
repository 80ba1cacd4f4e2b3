/*
 * Pairs a snap axis and distance with the guides drawn for it.
 */
package app.snap

data class Snap(
        val axis: Axis,
        val distance: Float,
        val guides: List<SnapGuide>
)
