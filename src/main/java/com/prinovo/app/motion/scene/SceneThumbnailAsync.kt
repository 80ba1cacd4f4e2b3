package com.prinovo.app.motion.scene

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

/**
 * Makes the thumbnail on a worker thread and hands it to [callback] on the main thread. With
 * [elementId] only that layer is drawn.
 */
fun SceneThumbnailMaker.makeThumbnailAsync(scene: Scene, elementId: Long? = null, thumbnailTime: Int? = null, callback: (Bitmap) -> Unit) {
    val target = if (elementId == null) scene else scene.copy(elements = scene.elements.filter { it.id == elementId })
    val main = Handler(Looper.getMainLooper())
    thread {
        val bitmap = makeThumbnail(target, thumbnailTime)
        main.post { callback(bitmap) }
    }
}
