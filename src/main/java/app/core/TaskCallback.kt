package app.core

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import kotlin.reflect.KClass

/**
 * Runs [task]; when it throws a [type], [running] is cancelled, so it hands on no result, and
 * the exception goes to [onError] on the main thread.
 */
@Suppress("DEPRECATION")
class TaskCallback<T, E : Throwable>(
    private val task: () -> T,
    private val type: KClass<E>,
    private val running: AsyncTask<*, *, *>,
    private val onError: (E) -> Unit
) : () -> T {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = try {
        task()
    } catch (e: Throwable) {
        if (!type.isInstance(e)) throw e
        running.cancel(false)
        Handler(Looper.getMainLooper()).post { onError(e as E) }
        null as T
    }
}
