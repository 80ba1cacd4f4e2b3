package tasks

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

/**
 * Runs [task] on AsyncTask's thread pool once the main thread is next free, so that until then
 * its handler can be set and the task wrapped.
 */
fun <T> runAsync(task: () -> T) =
    AsyncRun(task).also { Handler(Looper.getMainLooper()).post { it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) } }

/** A task whose result goes to the handler given to [onComplete], on the main thread. */
@Suppress("DEPRECATION")
class AsyncRun<T>(private var task: () -> T) : AsyncTask<Void, Void, T>() {
    private var handler: (T) -> Unit = {}

    fun onComplete(handler: (T) -> Unit) = apply { this.handler = handler }

    fun getTask() = task

    fun setTask(task: () -> T) {
        this.task = task
    }

    override fun doInBackground(vararg params: Void?): T = task()

    override fun onPostExecute(result: T) = handler(result)
}
