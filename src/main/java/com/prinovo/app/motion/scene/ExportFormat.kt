/*
 * Formats for image output use bitmapFormat and bitmapExt, which default to PNG and "png". Formats
 * written by a muxer carry a MediaMuxer output format, which is null for all the others.
 */
package com.prinovo.app.motion.scene

import android.graphics.Bitmap
import android.media.MediaMuxer

/**
 * What an export writes: [bitmapFormat]/[bitmapExt] for image formats, [muxerOutputFormat] for
 * the muxed ones.
 */
enum class ExportFormat(
    val bitmapFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
    val bitmapExt: String = "png",
    val muxerOutputFormat: Int? = null
) {
    VIDEO_MPEG4(muxerOutputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4),
    VIDEO_3GPP(muxerOutputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP),
    VIDEO_WEBM(muxerOutputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM),
    /**
     * Uses the same MPEG-4 muxer format as VIDEO_MPEG4.
     */
    M4A(muxerOutputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4),
    /**
     * This and PNG_ZIP and PNG_PLAIN keep the PNG defaults and have no muxer format.
     */
    GIF,
    PNG_ZIP,
    @Suppress("DEPRECATION")
    WEBP_ZIP(Bitmap.CompressFormat.WEBP, "webp"),
    JPEG_ZIP(Bitmap.CompressFormat.JPEG, "jpg"),
    PNG_PLAIN,
    @Suppress("DEPRECATION")
    WEBP_PLAIN(Bitmap.CompressFormat.WEBP, "webp"),
    JPEG_PLAIN(Bitmap.CompressFormat.JPEG, "jpg"),
}
