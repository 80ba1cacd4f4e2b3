/*
 * Shared no-op callback for places that need a function value.
 */
package app.project.share

internal object EmptyCallback : () -> Unit {
        override fun invoke() {}
    }
