/*
 * Lazily produces a success log line tagged with the call name.
 */
package app.project.share

class TypedCallSuccessLog(
    private val callName: String
) : () -> String {
    override fun invoke(): String = "typedCall:$callName: SUCCESS"
}
