package startup

import android.os.Process
import android.os.SystemClock
import app.net.logInfo

/**
 * Runs once the services are set up in the Application's onCreate.
 */
object AppStartup {
    /** Milliseconds from the start of the process to [initialize]. */
    var startMillis = 0L
        private set

    fun initialize() {
        startMillis = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
        logInfo { "start-up reached after $startMillis ms" }
    }
}
