/*
 * Formats the status code and response text, left-padding the status to four characters, so 200
 * becomes " 200".
 */
package app.project.share

class TypedCallResponsePaddedLog(
    private val callName: String,
    private val statusCode: Int,
    private val response: String
) : () -> String {
    override fun invoke(): String =
        "typedCall:$callName: RESPONSE: ${statusCode.toString().padStart(4)}: $response"
}
