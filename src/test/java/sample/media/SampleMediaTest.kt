/*
 * Checks under Robolectric that the sample assets yield two named entries, each with four sample
 * URIs (square, 4:3, 16:9 and 9:16), and that a sample's label shows its ratio.
 */
package sample.media

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SampleMediaTest {

    @Test
    fun samplesInTheAssetsGetSampleUrisAtFourSizes() {
        // The names are sorted first, so the order in which sampleNames lists them does not
        // matter.
        assertEquals(listOf("leaves2", "sky"), sampleNames.sorted())
        assertEquals(
            listOf("sample:sky?w=1080&h=1080", "sample:sky?w=1440&h=1080", "sample:sky?w=1920&h=1080", "sample:sky?w=1080&h=1920"),
            sampleMediaInfos.filter { it.entity.id == "sky" }.map { it.uri.toString() }
        )
        assertEquals("Leaves 2 (9:16)", sampleMediaInfos.first { it.entity.id == "leaves2" && it.height == 1920 }.formatSampleLabel())
    }
}
