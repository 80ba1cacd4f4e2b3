/*
 * Supplies one shared no-argument function whose invocation does nothing.
 */
package com.prinovo.app.motion.activities.mediabrowser

private object EmptyAction : (() -> Unit) {
    override fun invoke() {
        /* intentional no-op */
    }
}
