/*
 * Holds a duration as separate Double fields and parses strings such as P3Y6M4DT12H30M5S into it.
 * The parser needs a leading P, then walks the rest left to right. At each step it reads a number
 * and a one-letter designator and adds the number to the matching field. A T switches designators
 * from date units to time units, so M means months before T and minutes after it.
 */
package app.time

import com.prinovo.time.DurationFormatException

@Suppress("MemberVisibilityCanBePrivate", "unused")
data class Duration(
    val years: Double = 0.0,
    val months: Double = 0.0,
    val days: Double = 0.0,
    val weeks: Double = 0.0,
    val hours: Double = 0.0,
    val minutes: Double = 0.0,
    val seconds: Double = 0.0,
) {

    companion object {

        /**
         * Parses a duration string (for example P3Y6M4DT12H30M5S) and returns a Duration object.
         *
         * @throws DurationFormatException if the format of the duration string is invalid.
         */
        fun parse(durationString: String): Duration {
            // Working copy that is consumed from the front as each part is parsed; durationString
            // stays intact for the error messages.
            var ds = durationString

            if (!ds.startsWith("P")) {
                throw DurationFormatException("Duration must start with 'P': '$durationString'")
            }

            ds = ds.drop(1)

            var durationYears = 0.0
            var durationMonths = 0.0
            var durationDays = 0.0
            var durationWeeks = 0.0
            var durationHours = 0.0
            var durationMins = 0.0
            var durationSeconds = 0.0

            // Becomes true once T is seen and never resets; it decides whether a designator names
            // a date unit or a time unit.
            var isTimeComponent = false

            while (ds.isNotEmpty()) {
                // A second T throws, while a trailing T with nothing after it is accepted, so 'PT'
                // parses.
                if (ds.startsWith('T')) {
                    if (!isTimeComponent) {
                        isTimeComponent = true
                        ds = ds.drop(1)
                    } else {
                        throw DurationFormatException("Duration contains more than one occurrence of 'T': '$durationString'")
                    }
                    continue
                }

                var i = 0
                // Collects the longest prefix of sign, digit, period and comma characters, so
                // '-1.5D' yields '-1.5'.
                while (i < ds.length && "-0123456789.,".contains(ds[i])) {
                    i++
                }

                // A comma decimal separator is turned into a period, so '0,5' parses as 0.5.
                val value = ds.substring(0,i).replace(",",".")

                if (value.isEmpty()) {
                    throw DurationFormatException("Expected a number; found '${ds.take(1)}': '$durationString'")
                }

                // The replace keeps the length unchanged, so dropping value.length removes exactly
                // the scanned prefix.
                ds = ds.drop(value.length)
                // Prefixes such as '1-2' or '1.2.3' pass the character scan but fail here and
                // throw.
                val doubleVal = value.toDoubleOrNull()
                    ?: throw DurationFormatException("Malformed number; found '$value': '$durationString'")

                if (ds.isEmpty()) {
                    throw DurationFormatException("Expected a unit designator following '$value': '$durationString'")
                }

                val designator = ds.first()

                ds = ds.drop(1)

                // Repeated designators add up rather than replace each other, so 'P1D2D' gives 3
                // days.
                if (!isTimeComponent) {
                    when {
                        designator == 'Y' -> durationYears += doubleVal
                        designator == 'M' -> durationMonths += doubleVal
                        designator == 'W' -> durationWeeks += doubleVal
                        designator == 'D' -> durationDays += doubleVal
                        else -> throw DurationFormatException("Expected one of Y,M,W, or D following '$value': '$durationString'")
                    }
                } else {
                    when {
                        designator == 'H' -> durationHours += doubleVal
                        designator == 'M' -> durationMins += doubleVal
                        designator == 'S' -> durationSeconds += doubleVal
                        else -> throw DurationFormatException("Expected one of H,M, or S following '$value': '$durationString'")
                    }
                }
            }

            // With nothing after P, as in 'P', the loop never runs and every field stays 0.0.
            return Duration(
                years = durationYears,
                months = durationMonths,
                days = durationDays,
                weeks = durationWeeks,
                hours = durationHours,
                minutes = durationMins,
                seconds = durationSeconds
            )
        }
    }

}
