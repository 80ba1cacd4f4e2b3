/*
 * Formats a parse-error log line; a null error prints as null.
 */
package app.project.share

class TypedCallParseErrorLog(
    private val callName: String,
    private val error: Throwable?
) : () -> String {
    override fun invoke(): String = "typedCall:$callName: Parse error! $error"
}
