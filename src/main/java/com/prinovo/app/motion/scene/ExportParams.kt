package com.prinovo.app.motion.scene

import android.media.MediaFormat

/**
 * Frames [startFrame] until [endFrame] (exclusive) at [fphs] frames per hundred seconds.
 */
data class ExportParams(
    val width: Int,
    val height: Int,
    val fphs: Int,
    val startFrame: Int,
    val endFrame: Int,
    val format: ExportFormat,
    val videoBitrate: Int = 10_000_000,
    val audioBitrate: Int = 128_000,
    val audioSampleRate: Int = 44_100,
    val audioChannelCount: Int = 2,
    val videoMime: String = MediaFormat.MIMETYPE_VIDEO_AVC,
    val audioMime: String = MediaFormat.MIMETYPE_AUDIO_AAC,
    val idrInterval: Int = 1,
    val imageQuality: Int = 90,
    val opaque: Boolean = true,
    val watermark: Boolean = false
)
