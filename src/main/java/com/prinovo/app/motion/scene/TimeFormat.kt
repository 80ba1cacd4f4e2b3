package com.prinovo.app.motion.scene

import java.util.Locale
import kotlin.math.abs

/**
 * Fills a pattern such as "hh:mm:ss" or "+mm:ss:ff": each run of h, m, s or f is replaced by the
 * hours, minutes, seconds or frames, with at least as many digits as the run is long. The largest
 * unit in the pattern is not wrapped (90 minutes with no hours in the pattern is 90). A leading
 * '+' shows the sign.
 */
private fun formatUnits(totalSeconds: Long, frames: Long, negative: Boolean, pattern: String): String {
    val out = StringBuilder()
    var i = 0
    val hasHours = 'h' in pattern
    val hasMinutes = 'm' in pattern
    while (i < pattern.length) {
        val c = pattern[i]
        var j = i
        while (j < pattern.length && pattern[j] == c) j++
        val width = j - i
        val value = when (c) {
            'h' -> totalSeconds / 3600
            'm' -> if (hasHours) totalSeconds / 60 % 60 else totalSeconds / 60
            's' -> if (hasMinutes || hasHours) totalSeconds % 60 else totalSeconds
            'f' -> frames
            else -> null
        }
        when {
            value != null -> out.append(value.toString().padStart(width, '0'))
            c == '+' -> out.append(if (negative) '-' else '+')
            else -> out.append(pattern, i, j)
        }
        i = j
    }
    return out.toString()
}

/** A frame number as a time code at [framesPerHundredSeconds], e.g. frame 95 at 3000 with "mm:ss:ff" is "00:03:05". */
fun formatFrameNumber(frame: Int, framesPerHundredSeconds: Int, pattern: String): String {
    val f = abs(frame.toLong())
    val totalSeconds = f * 100 / framesPerHundredSeconds
    val frames = f - (totalSeconds * framesPerHundredSeconds + 99) / 100
    return formatUnits(totalSeconds, frames.coerceAtLeast(0), frame < 0, pattern)
}

/** Milliseconds as a time, e.g. 95000 with "hhh:mm:ss" is "000:01:35". */
fun formatTimeMillis(millis: Int, pattern: String): String =
    formatUnits(abs(millis.toLong()) / 1000, 0, millis < 0, pattern)

/** A frame rate given in frames per hundred seconds, in frames per second: 3000 is "30", 2997 is "29.97". */
fun formatFPS(framesPerHundredSeconds: Int): String =
    if (framesPerHundredSeconds % 100 == 0) (framesPerHundredSeconds / 100).toString()
    else String.format(Locale.US, "%.2f", framesPerHundredSeconds / 100.0).trimEnd('0')

/** A fraction of the element's span as a scene time in milliseconds; the reverse of [fractionalTime]. */
fun sceneTimeFromLocalTime(element: SceneElement, localTime: Float): Int =
    element.startTime + (localTime * (element.endTime - element.startTime)).toInt()
