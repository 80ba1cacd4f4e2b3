package app.debounce

/** Runs only the most recently posted action, once [delayMillis] has passed without a newer one. */
class Debouncer(private val delayMillis: Long) {
    /**
     * Null when nothing is waiting, or once the waiting action has started.
     */
    private var pendingAction: (() -> Unit)? = null

    private val pendingRunnable = object : Runnable {
        override fun run() {
            dispatch()
        }
    }

    private fun runPending() {
        MainHandler.handler.removeCallbacks(pendingRunnable)
        val action = pendingAction
        // Cleared before invoking, so an action that posts again keeps its new post.
        pendingAction = null
        action?.invoke()
    }

    fun postAction(action: () -> Unit) {
        // Each call cancels the earlier one, so a burst runs only its last action.
        MainHandler.handler.removeCallbacks(pendingRunnable)
        pendingAction = action
        MainHandler.handler.postDelayed(pendingRunnable, delayMillis)
    }

    private fun dispatch() {
        runPending()
    }
}
