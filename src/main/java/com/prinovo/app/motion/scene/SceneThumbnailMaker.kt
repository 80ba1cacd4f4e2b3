package com.prinovo.app.motion.scene

import android.content.Context
import android.graphics.Bitmap
import kotlin.math.min

/**
 * Makes still pictures of scenes, at most [maxWidth] x [maxHeight] with the scene's aspect ratio.
 * The layers are drawn by the GL renderer, which does not draw here yet (see the render work):
 * until then a picture holds the scene's background only, and there is nothing to release.
 */
class SceneThumbnailMaker(val name: String, context: Context, private val maxWidth: Int, private val maxHeight: Int) {
    fun makeThumbnail(scene: Scene, time: Int? = null, drawBackground: Boolean = true): Bitmap {
        val scale = min(maxWidth.toFloat() / scene.width, maxHeight.toFloat() / scene.height)
        val bitmap = Bitmap.createBitmap(
            (scene.width * scale).toInt().coerceAtLeast(1),
            (scene.height * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        if (drawBackground) bitmap.eraseColor(scene.background.toInt())
        return bitmap
    }

    fun releaseResources() {}

    fun release() {}
}
