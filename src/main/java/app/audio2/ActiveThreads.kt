package app.audio2

import java.util.concurrent.atomic.AtomicInteger

/**
 * How many audio output nodes have their threads running.
 */
internal object ActiveThreads {
    private val running = AtomicInteger()

    fun counter(): AtomicInteger = running
}
