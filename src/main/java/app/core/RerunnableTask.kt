/*
 * Wraps a background action so calls to run() never overlap: a call made while the action is in
 * flight only sets a flag, and once the current result is handled the action starts again. The
 * result goes to at most one then() handler, which must be set while the task is not running.
 */
package app.core

import android.os.AsyncTask
import java.util.concurrent.Executor

class RerunnableTask<RESULT>(private val executor: Executor?, val action: () -> RESULT) {
    private var resultHandler: ((RESULT) -> Unit)? = null
    private var running: Boolean = false
    private var rerunRequested: Boolean = false

    val errorHandlers: MutableList<(Throwable) -> Boolean> = ArrayList()

    fun then(resultHandler: (RESULT) -> Unit): RerunnableTask<RESULT> {
        check(!running)
        check(this.resultHandler == null) { "multiple 'then' blocks not allowed" }
        this.resultHandler = resultHandler
        return this
    }

    fun run() {
        if (running) {
            rerunRequested = true
            return
        }
        running = true
        rerunRequested = false
        // A burst of several run() calls during one execution collapses into a single rerun,
        // because the flag is only a boolean.
        BackgroundTask.start(executor, action).onResult result@ {
            resultHandler?.invoke(it)
            running = false
            if (rerunRequested) {
                run() // this task has been started while running, so rerun
            }
        }.onError { throwable ->
            running = false
            // none() stops at the first handler that returns true, and the throwable is rethrown
            // only when every handler returns false, including when the list is empty.
            errorHandlers.none { it(throwable) } && throw throwable
        }
    }
}
