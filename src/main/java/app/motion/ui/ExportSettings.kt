package app.motion.ui

import com.prinovo.app.motion.persist.AppPreferences

/**
 * The choices of one video export; [qualityPercent] runs from 0 to 100.
 */
data class ExportSettings(
    val resolution: Int,
    val frameRate: Int,
    val qualityPercent: Int,
    val codec: AppPreferences.VideoCodec,
    val format: AppPreferences.ContainerFormat,
    val qualityLevel: AppPreferences.QualityLevel,
    val keyframeInterval: Int,
    val includeAudio: Boolean,
    val custom: Boolean,
)
