/*
 * Supplies the fixed debug log message for a touch-move event.
 */
package app.preview.gesture

object ActionMoveLog : () -> String {
    override fun invoke() = "Action Move"
}
