package app.time

import com.prinovo.time.DurationFormatException
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Returns the total number of seconds contained by this [Duration].
 */
val Duration.totalSeconds: Double
    get() {
        // A month counts as 30.42 days and a year as 365 days, so P1M is 2,628,288 seconds.
        return seconds +
                minutes * 60.0 +
                hours * 60.0 * 60.0 +
                days * 60.0 * 60.0 * 24.0 +
                weeks * 60.0 * 60.0 * 24.0 * 7.0 +
                months * 60.0 * 60.0 * 24.0 * 30.42 +
                years * 60.0 * 60.0 * 24.0 * 365.0
    }

/**
 * Returns the value of [totalSeconds] converted to days, and rounded to the nearest whole day.
 * Half a second is added to the total before converting.
 */
val Duration.roundedDays: Int
    get() {
        // For example, PT36H is 129,600.5 seconds, which is 1.5000058 days and rounds to 2.
        val duration = this.totalSeconds + 0.5
        return (duration / (60.0 * 60.0 * 24.0)).roundToInt()
    }

/**
 * Parses a duration string (for example P3Y6M4DT12H30M5S) and returns a
 * Duration object.
 *
 * @throws DurationFormatException if the format of the duration string is invalid.
 */
fun String.parseDuration(): Duration = Duration.parse(this)

/**
 * Parses a duration string (for example P3Y6M4DT12H30M5S) and returns a
 * Duration object.
 *
 * @return a Duration value if [this] successfully parsed to a valid duration value, otherwise
 * it will return null. */
fun String.parseDurationOrNull() = try {
    // Only DurationFormatException is turned into null. Any other exception still propagates.
    this.parseDuration()
} catch (_: DurationFormatException) {
    null
}

/**
 * Parses a duration string (for example P3Y6M4DT12H30M5S) and returns a
 * Duration object. The string will be trimmed and uppercased before attempting a parse operation.
 *
 * @return a Duration value if [this] successfully parsed to a valid duration value, otherwise
 * it will return null. */
fun String.parseDurationIgnoreCase() = this.trim().uppercase(Locale.ENGLISH).parseDurationOrNull()
