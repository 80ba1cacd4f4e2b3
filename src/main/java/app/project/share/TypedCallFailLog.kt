/*
 * Lazily produces a failure log line tagged with the call name.
 */
package app.project.share

class TypedCallFailLog(
    private val callName: String
) : () -> String {
    override fun invoke(): String = "typedCall:$callName: FAIL"
}
