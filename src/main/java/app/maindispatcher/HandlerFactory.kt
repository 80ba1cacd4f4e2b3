/*
 * Builds Android Handlers, preferring asynchronous ones, and creates a main-looper dispatcher up
 * front that falls back to null if its setup throws.
 */
package app.maindispatcher

import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Any throwable here, including a failed reflective call, yields null instead of failing
 * initialization.
 */
private val mainDispatcher: HandlerDispatcherBase? = try {
    HandlerDispatcher(handler = createHandler(Looper.getMainLooper(), true))
} catch (e: Throwable) {
    null
}

fun createHandler(
        looper: Looper,
        async: Boolean
): Handler = if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    // From API 28, createAsync is invoked reflectively as a static method, hence the null
    // receiver.
    if (Build.VERSION.SDK_INT >= 28) {
        val result = Handler::class.java.getDeclaredMethod(
                "createAsync", Looper::class.java).invoke(null, looper) as Handler
        result
    } else {
        try {
            val constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java, Handler.Callback::class.java, Boolean::class.java)
            // A null callback, with true marking the handler asynchronous.
            constructor.newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            // Hidden constructor absent; fall back to a plain Handler
            Handler(looper)
        }
    }
} else {
    Handler(looper)
}
