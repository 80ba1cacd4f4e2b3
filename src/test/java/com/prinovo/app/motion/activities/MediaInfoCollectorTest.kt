/*
 * Runs MediaInfoCollector over a list of video and image entries from MediaStoreFake and checks
 * the result for each entry by position. Videos are expected to be refused as too short, as
 * lacking a video track, or as too large, and otherwise to be measured. Images are measured with a
 * rotation flag, and the same image with a rotation of 45 fails. The opened editor is passed both
 * directly and wrapped in a ContextProvider.
 */
package com.prinovo.app.motion.activities

import host.openEditor
import app.core.ContextProvider
import com.prinovo.app.motion.activities.EditActivity.MediaEntry
import com.prinovo.app.motion.activities.EditActivity.MediaImportResult
import host.MediaStoreFake
import media.MediaType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaInfoCollectorTest {

    @Test
    fun refusesShortTracklessAndTooLargeVideosAndMeasuresTheRest() {
        MediaStoreFake.install()
        val ok = MediaStoreFake.addVideo("ok.mp4", "Camera", 0, "V020", 15_000_000)
        val short = MediaStoreFake.addVideo("short.mp4", "Camera", 0, "V014", 14_999_000)
        val sound = MediaStoreFake.addVideo("sound.mp4", "Camera", 0, "A020", 20_000_000, withVideo = false)
        val uhd = MediaStoreFake.addVideo("uhd.mp4", "Camera", 0, "V4K0", 20_000_000, 3840, 2160)
        val tall = MediaStoreFake.addVideo("tall.mp4", "Camera", 0, "V108", 20_000_000, 1080, 1920)
        val image = MediaStoreFake.addImage("photo.png", "Camera", 0, 64, 48)
        val activity = openEditor("p1", "<scene formatVersion=\"105\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\" />")

        // Results come back in the same order as the entries, which the index-based checks below
        // rely on.
        val results = MediaInfoCollector(arrayListOf(
            MediaEntry(MediaType.VIDEO, ok, 0), MediaEntry(MediaType.VIDEO, short, 0), MediaEntry(MediaType.VIDEO, sound, 0),
            MediaEntry(MediaType.VIDEO, uhd, 0), MediaEntry(MediaType.VIDEO, tall, 0),
            MediaEntry(MediaType.IMAGE, image, 90), MediaEntry(MediaType.IMAGE, image, 45)
        ), activity, ContextProvider(activity)).invoke()

        // 15_000_000 given to the store comes out as 15,000 ms and is accepted, while 14_999_000
        // just below it is refused.
        assertEquals(15_000L, (results[0] as MediaImportResult.VideoInfoResult).info.durationMs)
        assertEquals(MediaImportResult.TooShort, results[1])
        assertEquals(MediaImportResult.NoVideoTrack, results[2])
        // 3840 by 2160 is refused, while the 1080 by 1920 portrait video below passes.
        assertEquals(MediaImportResult.TooLarge, results[3])
        // 1920 is the longest side allowed at 1080, the short side 1080
        assertEquals(1920, (results[4] as MediaImportResult.VideoInfoResult).info.height)
        val photo = results[5] as MediaImportResult.ImageInfoResult
        // A rotation of 90 keeps the stored width 64 and height 48 unswapped and only sets
        // isRotated.
        assertEquals(listOf(64, 48, true), listOf(photo.width, photo.height, photo.isRotated))
        // The same image given a rotation of 45 is reported as Failed rather than measured.
        assertEquals(MediaImportResult.Failed, results[6])
    }
}
