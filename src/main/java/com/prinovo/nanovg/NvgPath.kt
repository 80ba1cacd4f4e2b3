package com.prinovo.nanovg

/**
 * A path kept on the Kotlin side as its list of commands, to be replayed through [NanoVGWrapper]
 * when drawn. A path of several contours is marked with [setMultiContour].
 */
class NvgPath {
    sealed class Command {
        data class MoveTo(val x: Float, val y: Float) : Command()
        data class LineTo(val x: Float, val y: Float) : Command()
        object Close : Command()
    }

    val commands = mutableListOf<Command>()
    var multiContour = false
        private set

    fun moveTo(x: Float, y: Float) { commands.add(Command.MoveTo(x, y)) }
    fun lineTo(x: Float, y: Float) { commands.add(Command.LineTo(x, y)) }
    fun closePath() { commands.add(Command.Close) }
    fun setMultiContour(multi: Boolean) { multiContour = multi }
}
