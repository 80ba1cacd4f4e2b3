/*
 * Holds process-wide mutable state shared across features. This includes two single-thread
 * executors, each running its submitted tasks one at a time in order, plus the current scene
 * elements, selection, layer duration, timestamp and settings, and an atomic counter for ids.
 */
package app.features

import app.layers.PasteStyleOptions
import app.preview.gesture.ContextServices
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.SceneElement
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object SharedState {
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    val workExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    val version = 1
    var elements: List<SceneElement>?= null
    var selectedItem: PasteStyleOptions?= null
    var layerDuration: Int = AppPreferences.defaultLayerDuration
    var timestamp: Long = 0L
    var settings: ContextServices = ContextServices()
    val idCounter = AtomicInteger(0)

    /**
     * For example, Pair(1, "a").swapPair() gives Pair("a", 1).
     */
    fun <A, B> Pair<A, B>.swapPair(): Pair<B, A> {
        return Pair(this.second, this.first)
    }
}
