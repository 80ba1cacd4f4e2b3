/*
 * Builds a log line with the call name and the result's string form.
 */
package app.project.share

class TypedCallResultLog(
    private val callName: String,
    private val result: Any?
) : () -> String {
    override fun invoke(): String = "typedCall:$callName: RESULT: $result"
}
