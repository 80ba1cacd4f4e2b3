/*
 * Estimates an export bitrate in bits per second from the frame's pixel count, frame rate, quality
 * percent and codec, and parses comma-separated export settings. estimateBitrate picks a
 * resolution tier, chooses one of four quality bands, and passes that band's two anchor rates to
 * computeTierBitrate. computeTierBitrate interpolates between them and applies frame-rate and
 * codec factors. scaleForQuality can then reduce a bitrate for a lower quality level.
 */
package app.motion.ui

import com.prinovo.app.motion.persist.AppPreferences
import kotlin.math.roundToInt

object ExportBitrateCalculator
{
    // The tiers run from largest to smallest height, with rates in megabits. The last tier has
    // height 0, so it matches any non-negative pixel count. Only a negative count makes first
    // throw.
    private val tiers = arrayListOf(
        ExportMetadata(2160, 8.0, 32.0, 40.0, 64.0, 80.0),
        ExportMetadata(1440, 4.0, 14.0, 16.0, 24.0, 32.0),
        ExportMetadata(1080, 1.0, 6.0, 8.0, 12.0, 25.0),
        ExportMetadata(720, 0.75, 4.0, 5.0, 8.0, 16.0),
        ExportMetadata(540, 0.5, 3.0, 3.5, 5.0, 8.0),
        ExportMetadata(480, 0.4, 2.0, 2.5, 3.0, 4.0),
        ExportMetadata(360, 0.3, 0.75, 1.0, 1.25, 2.5),
        ExportMetadata(270, 0.2, 0.6, 0.75, 1.0, 2.0),
        ExportMetadata(180, 0.1, 0.4, 0.5, 0.6, 1.5),
        ExportMetadata(0, 0.1, 0.4, 0.5, 0.6, 1.5))

    fun estimateBitrate(pixels: Int, frameRate: Int, videoExportInfo:ExportSettings): Int
    {
        // First tier whose 16:9 frame area, less 5%, fits within the pixel count
        val tier = tiers.first {
            // Example: the 1080 tier needs 1080 * 1920 * 95 / 100 = 1969920 pixels, so a 1920x1080
            // frame (2073600) selects it.
            val tierPixels = it.height * (it.height * 16 / 9) * 95 / 100
            pixels >= tierPixels
        }

        // Example: quality 35 falls in the 0.2–0.5 band. On the 1080 tier it interpolates halfway
        // between 6 and 8, giving 7.0 Mbit before the frame-rate and codec factors.
        val bitrate = when
        {
            videoExportInfo.qualityPercent < 20 -> computeTierBitrate(0.0, 0.2, tier.minBitrate, tier.lowBitrate, videoExportInfo.qualityPercent / 100.0, frameRate, videoExportInfo.codec)
            videoExportInfo.qualityPercent < 50 -> computeTierBitrate(0.2, 0.5, tier.lowBitrate, tier.midBitrate, videoExportInfo.qualityPercent / 100.0, frameRate, videoExportInfo.codec)
            videoExportInfo.qualityPercent < 80 -> computeTierBitrate(0.5, 0.8, tier.midBitrate, tier.highBitrate, videoExportInfo.qualityPercent / 100.0, frameRate, videoExportInfo.codec)
            else -> computeTierBitrate(0.8, 1.0, tier.highBitrate, tier.maxBitrate, videoExportInfo.qualityPercent / 100.0, frameRate, videoExportInfo.codec)
        }
        return bitrate
    }
    // Above 1500, LOW quarters the bitrate and REDUCED halves it. At or below 1500, LOW keeps a
    // third and REDUCED keeps two thirds. For example, 3000 REDUCED gives 1500, and 1200 LOW gives
    // 400.
    fun scaleForQuality(bitrate:Int, option: AppPreferences.QualityLevel):Int {
        if (bitrate > 1500) {
            return (bitrate / when (option) {
                AppPreferences.QualityLevel.LOW -> 4.0f
                AppPreferences.QualityLevel.REDUCED -> 2.0f
                // This return leaves the function at once, so FULL returns the bitrate unchanged
                // without dividing.
                AppPreferences.QualityLevel.FULL -> return bitrate
            }).toInt()
        } else {
            return when (option) {
                AppPreferences.QualityLevel.LOW -> (bitrate / 3.0f).toInt()
                AppPreferences.QualityLevel.REDUCED -> (bitrate / 3.0f*2).toInt()
                AppPreferences.QualityLevel.FULL ->  bitrate
            }
        }
    }

    // Interpolates linearly within the quality band, then scales for frame rate and codec
    private fun computeTierBitrate(minPercent: Double, maxPercent: Double, minBitrate: Double, maxBitrate: Double,
                                   currentPercent: Double, frameRate: Int, codec: AppPreferences.VideoCodec): Int
    {
        // Percentages outside the band are clamped, so x stays within 0..1. For example, quality
        // 120 in the top band gives x = 1.0.
        val x = when
        {
            currentPercent < minPercent -> 0.0
            currentPercent > maxPercent -> 1.0
            else -> (currentPercent - minPercent) / (maxPercent - minPercent)
        }
        var bitrate = minBitrate + (maxBitrate - minBitrate) * x

        // The order matters. Rates of 40 and up get 1.5x, below 10 get 0.5x, 10 to 15 get 0.75x,
        // and 16 to 39 stay unchanged.
        when
        {
            frameRate >= 40 -> bitrate *= 1.5
            frameRate < 10 -> bitrate *= 0.5
            frameRate <= 15 -> bitrate *= 0.75
            else -> Unit
        }

        if (codec == AppPreferences.VideoCodec.H265HEVC)
        {
            bitrate *= 0.5
        }

        // Converts megabits to bits using 1024 * 1024; 7.0 becomes 7340032.
        return (bitrate * 1024 * 1024).roundToInt()
    }

    // Needs at least eight comma-separated fields. Fewer fields throw IndexOutOfBoundsException,
    // bad numbers throw NumberFormatException, and unknown enum names throw
    // IllegalArgumentException. The last constructor argument is always false.
    fun parseExportInfo(encoded: String): ExportSettings
    {
        val parts = encoded.split(",")
        return ExportSettings(parts[0].toInt(),
            parts[1].toInt(),
            parts[2].toInt(),
            AppPreferences.VideoCodec.valueOf(parts[3]),
            AppPreferences.ContainerFormat.valueOf(parts[4]),
            AppPreferences.QualityLevel.valueOf(parts[5]),
            parts[6].toInt(),
            parts[7].toBoolean(),
            false)
    }
}
