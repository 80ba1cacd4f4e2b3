@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.maindispatcher

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation

class HandlerDispatcher private constructor(
        private val handler: Handler, private val name: String?, private val invokeImmediately: kotlin.Boolean
) : HandlerDispatcherBase(){

    constructor(handler: Handler, name: String? = null) : this(handler, name, false)

    @Volatile
    private var _immediate: HandlerDispatcher? = if (invokeImmediately) this else null

    /**
     * An immediate instance refers to itself; a non-immediate one builds its immediate twin once
     * here. The twin's own _immediate is itself, so construction does not recurse.
     */
    override val immediate: HandlerDispatcher =
            _immediate ?: HandlerDispatcher(handler, name, invokeImmediately = true).also { _immediate = it }

    /**
     * The block given to continuation.invokeOnCancellation removes the pending runnable from the handler.
     */
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable {
            with(continuation) { resumeUndispatched(Unit) }
        }
        // The delay is capped at half of Long.MAX_VALUE
        handler.postDelayed(block, timeMillis.coerceAtMost(4611686018427387903L))
        continuation.invokeOnCancellation {
            handler.removeCallbacks(block)
        }
    }

    override fun isDispatchNeeded(context: CoroutineContext): Boolean {
        // Non-immediate dispatchers always post; the immediate one posts only from another looper
        return !invokeImmediately || Looper.myLooper() != handler.looper
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    /**
     * Used only when toStringInternalImpl() yields null; without a name the handler's own string is shown.
     */
    override fun toString(): String = toStringInternalImpl() ?: run {
        val str = name ?: handler.toString()
        if (invokeImmediately) str + ".immediate" else str
    }

    /**
     * Only handler identity counts, so the plain and immediate dispatchers on one handler compare
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is HandlerDispatcher && other.handler === handler
    override fun hashCode(): Int = System.identityHashCode(handler)

}
