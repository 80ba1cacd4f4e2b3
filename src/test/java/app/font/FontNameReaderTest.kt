/*
 * Checks that readFontName returns a font's full name from a real TrueType file and returns null
 * for a text file and for a font cut short.
 */
package app.font

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class FontNameReaderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A fixed host path; the first test needs this font installed on the test machine.
     */
    private val dejaVu = File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")

    @Test
    fun readsTheFullNameOfATrueTypeFont() {
        assertEquals("DejaVu Sans", FontNameReader.readFontName(dejaVu))
    }

    @Test
    fun refusesATextFile() {
        // The .ttf name alone is not enough; the contents are rejected.
        val text = tmp.newFile("notes.ttf").apply { writeText("not a font at all") }
        assertNull(FontNameReader.readFontName(text))
    }

    @Test
    fun refusesAFontWhoseNameTableIsCutOff() {
        // header and table directory intact, table data gone
        val cut = tmp.newFile("cut.ttf").apply { writeBytes(dejaVu.readBytes().copyOf(1024)) }
        // Only the first 1024 bytes of the real font are kept.
        assertNull(FontNameReader.readFontName(cut))
    }
}
