/*
 * Kinds of snap guide; drawGuide draws SCREEN at double stroke width.
 */
package app.snap

enum class SnapType {
    NORMAL,
    EDGE,
    SCREEN
}
