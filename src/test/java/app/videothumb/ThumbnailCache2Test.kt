/*
 * Checks ThumbnailCache2's lookup by time within a video's key-frame ranges and its
 * least-recently-used eviction once the cached bitmaps pass 32 MiB.
 */
package app.videothumb

import android.graphics.Bitmap
import android.net.Uri
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThumbnailCache2Test {

    @Test
    fun findsAThumbnailByTimeAndDropsTheLeastRecentlyUsedPast32MiB() {
        val uri = Uri.parse("content://media/external/video/7")
        // 16 MB each: two fit in 32 MiB, a third does not
        fun thumb(prevIdrMs: Int, nextIdrMs: Int) =
            CachedVideoThumbValue(Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888), uri, prevIdrMs, nextIdrMs)
                .also { ThumbnailCache2.insert(uri to prevIdrMs, it) }

        val first = thumb(0, 2000)
        val second = thumb(2000, 3500)
        // A lookup hits the thumbnail whose range holds the time, start included and end excluded:
        // 1500 and 2000 hit, and 3500 is the second range's end, so it misses.
        assertSame(first.bm, ThumbnailCache2.cachedThumb(uri, 1500))
        assertSame(second.bm, ThumbnailCache2.cachedThumb(uri, 2000))
        assertNull(ThumbnailCache2.cachedThumb(uri, 3500))

        // first was used last, so second is the one dropped
        ThumbnailCache2.cachedThumb(uri, 10)
        // Three bitmaps make 48,000,000 bytes, past 33,554,432, so one entry is evicted on this
        // insert.
        val third = thumb(4000, 6000)
        assertNull(ThumbnailCache2.cachedThumb(uri, 2500))
        assertSame(first.bm, ThumbnailCache2.cachedThumb(uri, 1999))
        assertSame(third.bm, ThumbnailCache2.cachedThumb(uri, 5000))
    }
}
