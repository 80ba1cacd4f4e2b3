/*
 * Wraps a list of strokes; toString reports only their count.
 */
package com.prinovo.app.motion.scene

data class Drawing(
    val strokes: List<Stroke>
) {
    override fun toString(): String = "[Drawing: ${strokes.size} strokes]"

    companion object {
        val EMPTY = Drawing(emptyList())
    }
}
