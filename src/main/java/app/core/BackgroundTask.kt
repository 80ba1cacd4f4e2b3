package app.core

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import kotlin.reflect.KClass

/**
 * Runs an action on an executor and hands its result, or what it threw, to the main thread.
 * Handlers set right after start on the main thread are in place when the outcome arrives.
 */
class BackgroundTask<T> private constructor(executor: Executor, action: () -> T) {
    private var resultHandler: (T) -> Unit = {}
    private var errorHandler: (Throwable) -> Unit = { throw it }

    constructor(action: () -> T) : this(AsyncTask.THREAD_POOL_EXECUTOR, action)

    init {
        executor.execute {
            val outcome = runCatching(action)
            mainHandler.post { outcome.fold(resultHandler, errorHandler) }
        }
    }

    fun onResult(handler: (T) -> Unit) = apply { resultHandler = handler }

    fun onError(handler: (Throwable) -> Unit) = apply { errorHandler = handler }

    fun onSuccess(handler: (T) -> Unit) = onResult(handler)

    fun then(handler: (T) -> Unit) = onResult(handler)

    /** Handles errors of [type]; others are thrown on the main thread. */
    fun <E : Throwable> onError(type: KClass<E>, handler: (E) -> Unit) =
        onError { if (type.isInstance(it)) @Suppress("UNCHECKED_CAST") handler(it as E) else throw it }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())

        /** A null executor runs the action on AsyncTask's thread pool. */
        fun <T> start(executor: Executor?, action: () -> T) =
            BackgroundTask(executor ?: AsyncTask.THREAD_POOL_EXECUTOR, action)

        fun <T> launch(action: () -> T) = start(null, action)

        fun <T> execute(action: () -> T) = start(null, action)
    }
}
