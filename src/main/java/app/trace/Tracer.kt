package app.trace

import android.os.Trace

/**
 * Marks sections for the system tracer; a section is named after the thread that begins it.
 */
object Tracer {
    fun begin() = Trace.beginSection(Thread.currentThread().name)

    fun end() = Trace.endSection()
}
