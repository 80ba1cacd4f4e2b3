/*
 * Stateless lambda that returns Unit and does nothing; DeferredNoOpAction passes it to
 * runDeferred.
 */
package com.prinovo.app.motion.activities

internal object NoOpAction : Function0<Unit> {
    override fun invoke() = Unit
}
