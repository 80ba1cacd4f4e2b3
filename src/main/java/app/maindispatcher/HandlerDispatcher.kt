package app.maindispatcher

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import qh.h_2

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
    private val immediate: HandlerDispatcher =
            _immediate ?: HandlerDispatcher(handler, name, invokeImmediately = true).also { _immediate = it }

    override fun H(): HandlerDispatcher = immediate

    /**
     * The block given to continuation.d removes the pending runnable from the handler.
     */
    override fun j(timeMillis: Long, continuation: h_2<Unit>) {
        val block = Runnable {
            with(continuation) { c(Unit) }
        }
        // The delay is capped at half of Long.MAX_VALUE
        handler.postDelayed(block, timeMillis.coerceAtMost(4611686018427387903L))
        continuation.d {
            handler.removeCallbacks(block)
        }
    }

    override fun F(context: CoroutineContext): Boolean {
        // Non-immediate dispatchers always post; the immediate one posts only from another looper
        return !invokeImmediately || Looper.myLooper() != handler.looper
    }

    override fun D(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    /**
     * Used only when I() yields null; without a name the handler's own string is shown.
     */
    override fun toString(): String = I() ?: run {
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
