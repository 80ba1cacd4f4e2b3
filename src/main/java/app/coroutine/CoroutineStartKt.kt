/*
 * Runs a suspend lambda with a receiver directly on the calling thread by invoking it as a
 * Function2 whose last argument is the continuation. startCoroutineUndispatched reports the
 * outcome to a completion continuation. runInEventLoop uses the r_2 coroutine as the continuation
 * and returns the outcome or COROUTINE_SUSPENDED, throwing on failure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.internal.r_2
import kotlinx.coroutines.internal.s_2
import kotlinx.coroutines.internal.x_2

import qh.k0_2
import qh.s1_2
import qh.u_2

fun <R,T> startCoroutineUndispatched(block:suspend R.()->T,receiver:R,completion: Continuation<T>) {

    // Debug probes may wrap completion here, so the block and both resumes below use the returned
    // continuation.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // run the block in the completion's thread context, restored afterwards
        val oldValue = x_2.c(context,null)
        try {
            @Suppress("UNCHECKED_CAST")
            (block as Function2<R, Continuation<T>, Any?>).invoke(receiver,actualCompletion)
        }finally {
            x_2.a(context,oldValue)
        }
    }catch (e: Throwable) {
        // A throw from the block, or from the restore in finally, goes to the completion instead
        // of the caller.
        actualCompletion.resumeWithException(e)
        return
    }

    // On suspension the block resumes the continuation itself later, so nothing is resumed here.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(value as T)
    }

}

fun <T,R> runInEventLoop(coroutine:r_2<T>,receiver:R,block:suspend R.()->T):Any?{
    coroutine.r0()
    val value = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver,coroutine)
    } catch (e: Throwable) {
         // A throw becomes a u_2 value, so it takes the same path through coroutine.T as a normal
         // result.
         u_2(e)
    }
    return if(value === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED
    else {
        val ret = coroutine.T(value)
        when{
            // still waiting for children
            ret === s1_2.b -> COROUTINE_SUSPENDED
            ret is u_2 -> {
                val cause = ret.a
                val exp = coroutine.s
                 if(k0_2.d() && exp is CoroutineStackFrame) throw s_2.a(cause,exp)
                 else throw cause
            }
            else ->{
                s1_2.h(ret)
            }
        }
    }
}
