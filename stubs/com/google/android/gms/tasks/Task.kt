// Stand-in for Play services Tasks (no served package): a task that is already complete, with a
// result or an exception. Its listeners run on the main thread, as the real ones do by default.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface Continuation<T, R> {
    fun then(task: Task<T>): R
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    val result: T?
        get() = value

    val isComplete: Boolean
        get() = true

    val isCanceled: Boolean
        get() = false

    /** The task is complete already, so [continuation] runs at once, on the caller's thread. */
    fun <R> continueWith(continuation: Continuation<T, R>): Task<R> =
        try {
            Task(continuation.then(this), null)
        } catch (e: Exception) {
            Task(null, e)
        }

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (isSuccessful) mainHandler.post { listener.onSuccess(value as T) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { e -> mainHandler.post { listener.onFailure(e) } }
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        mainHandler.post { listener.onComplete(this) }
        return this
    }

    private companion object {
        val mainHandler = Handler(Looper.getMainLooper())
    }
}

object Tasks {
    @JvmStatic
    fun <T> forResult(result: T): Task<T> = Task(result, null)

    @JvmStatic
    fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
}
