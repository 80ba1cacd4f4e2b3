package com.prinovo.mediacore.naxyasync

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * A worker thread that calls [doWork] in a loop and runs the commands posted with [runInWorker]
 * before each pass. After a pass it sleeps for sleepNanos (waking early for a new command) unless
 * the pass called [cancelSleep]; [allowSleepFor] and [allowSleepUntilCommand] change that sleep
 * for one pass. With sleepByDefault false a pass only sleeps when it allowed it.
 */
abstract class AsyncWorker(
    private val sleepNanos: Long,
    private val sleepByDefault: Boolean = true
) {
    private val commands = LinkedBlockingQueue<() -> Unit>()
    private var worker: Thread? = null

    @Volatile
    var stopWorkerRequested = false
        private set

    private var passStartNanos = 0L
    // Nanoseconds to sleep after this pass; 0 for none, -1 until a command arrives
    private var sleepThisPass = 0L

    abstract fun doWork()
    open fun onStart() {}
    open fun onStop() {}

    /** The time the current pass started. */
    fun getNowNanos(): Long = passStartNanos

    fun cancelSleep() {
        sleepThisPass = 0L
    }

    fun allowSleepFor(nanos: Long) {
        sleepThisPass = nanos
    }

    fun allowSleepUntilCommand() {
        sleepThisPass = -1L
    }

    fun startWorker() {
        worker = thread(name = javaClass.simpleName) {
            onStart()
            while (!stopWorkerRequested) {
                while (true) {
                    val command = commands.poll() ?: break
                    command()
                }
                if (stopWorkerRequested) break
                passStartNanos = System.nanoTime()
                sleepThisPass = if (sleepByDefault) sleepNanos else 0L
                doWork()
                val command = try {
                    when {
                        sleepThisPass < 0 -> commands.take()
                        sleepThisPass > 0 -> commands.poll(sleepThisPass, TimeUnit.NANOSECONDS)
                        else -> null
                    }
                } catch (e: InterruptedException) {
                    null
                }
                command?.invoke()
            }
            while (true) {
                val command = commands.poll() ?: break
                command()
            }
            onStop()
        }
    }

    /**
     * Queues [block] for the worker thread. Returns false, without queueing, once the worker has
     * been asked to stop.
     */
    fun runInWorker(block: () -> Unit): Boolean {
        synchronized(commands) {
            if (stopWorkerRequested) return false
            commands.put(block)
        }
        return true
    }

    /** Asks the worker to stop and waits until onStop has run. */
    fun stopWorkerThreadSync() {
        synchronized(commands) { stopWorkerRequested = true }
        // Wakes a worker waiting for a command
        commands.put {}
        val current = worker ?: return
        if (current !== Thread.currentThread()) current.join()
    }
}
