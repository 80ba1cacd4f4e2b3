/*
 * Supplies the fixed debug log message for a touch-down event.
 */
package app.preview.gesture

object ActionDownLog : () -> String {
    override fun invoke() = "Action Down"
}
