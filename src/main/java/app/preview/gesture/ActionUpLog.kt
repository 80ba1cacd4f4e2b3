/*
 * Supplies the fixed debug log message for a touch-up event.
 */
package app.preview.gesture

object ActionUpLog : () -> String {
    override fun invoke() = "Action Up"
}
