/*
 * Names the rectangle side that snapToBounds turns into a snap.
 */
package app.snap

enum class Edge {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM
}
