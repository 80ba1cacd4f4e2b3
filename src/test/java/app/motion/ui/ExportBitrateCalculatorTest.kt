/*
 * Parses an eight-field export-info string and checks that, at the same frame rate,
 * estimateBitrate gives more bits to more pixels.
 */
package app.motion.ui

import org.junit.Assert.assertTrue
import org.junit.Test

class ExportBitrateCalculatorTest {
    @Test
    fun a1080pExportGetsMoreBitsThanA720pOne() {
        val settings = ExportBitrateCalculator.parseExportInfo("1080,30,50,H264AVC,MP4,FULL,1,true")
        val hd = ExportBitrateCalculator.estimateBitrate(1920 * 1080, 30, settings)
        val sd = ExportBitrateCalculator.estimateBitrate(1280 * 720, 30, settings)
        assertTrue("$hd > $sd", hd > sd)
    }
}
