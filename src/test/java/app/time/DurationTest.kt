/*
 * Checks that each malformed string makes Duration.parse throw DurationFormatException and
 * parseDurationOrNull return null, and that parseDurationIgnoreCase accepts surrounding spaces and
 * lower case, with 1 day 12 hours rounding to 2 days.
 */
package app.time

import com.prinovo.time.DurationFormatException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DurationTest {
    @Test
    fun malformedDurationsAreRefused() {
        for (s in listOf("1D", "PT1HT2M", "P5", "PY", "PT1D")) {
            try {
                Duration.parse(s)
                throw AssertionError("parsed $s")
            } catch (_: DurationFormatException) {
            }
            assertNull(s.parseDurationOrNull())
        }
        assertEquals(2, " p1dt12h ".parseDurationIgnoreCase()!!.roundedDays)
    }
}
