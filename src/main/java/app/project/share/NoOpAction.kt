/*
 * Zero-argument action that does nothing, for callers that require a callback.
 */
package app.project.share

object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
