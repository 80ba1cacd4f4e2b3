package com.prinovo.app.motion.scene

import android.graphics.Bitmap
import app.account.billing.AccountManager
import kotlin.math.max

/**
 * One still image in [quality]'s format, of the frame at the scene's thumbnail time (the start
 * when none is set), at [fps] frames per hundred seconds; watermarked unless the licence removes it.
 */
fun Scene.exportParamsImage(fps: Int, quality: Bitmap.CompressFormat): ExportParams {
    val frame = (max(thumbnailTime, 0).toLong() * fps / 100_000).toInt()
    val format = ExportFormat.values().first { it.name.endsWith("_PLAIN") && it.bitmapFormat == quality }
    return ExportParams(width, height, fps, frame, frame + 1, format, watermark = !AccountManager.isWatermarkRemoved())
}

/** These params with the watermark removed by a removal ticket spent on [scene]. */
fun ExportParams.applyWatermarkRemovalTicket(scene: Scene) = copy(watermark = false)
