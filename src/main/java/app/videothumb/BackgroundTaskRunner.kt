package app.videothumb

import java.util.concurrent.LinkedTransferQueue
import kotlin.concurrent.thread

/**
 * Runs queued tasks one after another on a single background thread.
 */
internal object BackgroundTaskRunner {
    val queue = LinkedTransferQueue<Runnable>()

    init {
        thread {
            while (true) {
                // take() blocks while empty; a task that throws does not end this thread.
                val task = queue.take()
                try {
                    task.run()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
