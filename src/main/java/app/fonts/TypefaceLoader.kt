package app.fonts

import android.graphics.Typeface
import app.core.runInBackground
import java.util.concurrent.ConcurrentHashMap

/** Loads the typefaces of fonts off the main thread and keeps them. */
object TypefaceLoader {
    private val cache = ConcurrentHashMap<AmTypeface, Typeface>()

    /** The loaded typeface; waits up to [waitMillis] for a font that is still loading. */
    fun getCached(font: AmTypeface, waitMillis: Long): Typeface? {
        val end = System.currentTimeMillis() + waitMillis
        while (true) {
            cache[font]?.let { return it }
            if (!loading.contains(font) || System.currentTimeMillis() >= end) return null
            Thread.sleep(1)
        }
    }

    private val loading = ConcurrentHashMap.newKeySet<AmTypeface>()

    /** Loads the font's typeface; [onResult] runs on the main thread. */
    fun requestTypeface(font: AmTypeface, onResult: (Result<Typeface>) -> Unit) {
        cache[font]?.let { return onResult(Result.success(it)) }
        loading += font
        runInBackground { Typeface.createFromFile(font.file).also { cache[font] = it } }
            .onResult { loading -= font; onResult(Result.success(it)) }
            .onError { loading -= font; onResult(Result.failure(it)) }
    }

    fun displayName(font: AmTypeface) = font.name
}
