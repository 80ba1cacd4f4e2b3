/*
 * Logs only the response length, not its content, tagged with the call name.
 */
package app.project.share

class TypedCallResponseLengthLog(
    private val callName: String,
    private val response: String
) : () -> String {
    override fun invoke(): String = "typedCall:$callName: RESPONSE: len=${response.length}"
}
