package app.debounce

import android.os.Handler
import android.os.Looper

/** The main thread's handler, on which the debouncers post their actions. */
internal object MainHandler {
    val handler = Handler(Looper.getMainLooper())
}
