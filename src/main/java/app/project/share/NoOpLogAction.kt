/*
 * Another empty zero-argument action; invoking it has no effect.
 */
package app.project.share

object NoOpLogAction : () -> Unit {
    override fun invoke() { }
}
