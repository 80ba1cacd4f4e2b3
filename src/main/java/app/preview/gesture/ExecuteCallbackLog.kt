/*
 * Supplies the fixed debug log message for a delayed callback firing.
 */
package app.preview.gesture

object ExecuteCallbackLog : () -> String {
    override fun invoke() = "execute callback"
}
