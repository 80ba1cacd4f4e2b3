package audio

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The thread the audio browser queries the media store on. */
object AudioExecutors {
    private val default = Executors.newSingleThreadExecutor()

    fun default(): Executor = default
}
