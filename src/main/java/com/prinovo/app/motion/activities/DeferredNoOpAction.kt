/*
 * When invoked, hands the empty NoOpAction to runDeferred with the held activity.
 */
package com.prinovo.app.motion.activities

internal class DeferredNoOpAction(private val activity: EditActivity) : Function0<Unit> {
    override fun invoke() {
        runDeferred(activity, NoOpAction)
    }
}
