/*
 * Holds a thumbnail bitmap with its video and the start and end ms of the interval it covers.
 * Equality compares all four fields, and the bitmap is compared by its own equals.
 */
package app.videothumb

import android.graphics.Bitmap
import android.net.Uri

internal class CachedVideoThumbValue(val bm: Bitmap, val videoUri: Uri, val prevIdrMs: Int, val nextIdrMs: Int) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CachedVideoThumbValue) return false
        if (bm != other.bm) return false
        if (videoUri != other.videoUri) return false
        if (prevIdrMs != other.prevIdrMs) return false
        if (nextIdrMs != other.nextIdrMs) return false
        return true
    }

    /**
     * Folds the same four fields that equals checks, using multiplier 31, so equal values always
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = bm.hashCode()
        result = 31 * result + videoUri.hashCode()
        result = 31 * result + prevIdrMs
        result = 31 * result + nextIdrMs
        return result
    }

    override fun toString(): String {
        return "CachedVideoThumb(bm=$bm, videoUri=$videoUri, prevIdrMs=$prevIdrMs, nextIdrMs=$nextIdrMs)"
    }
}
