package app.filter

import android.graphics.Bitmap

/** A filter that rewrites a bitmap's pixels in place. */
abstract class ImageFilter {
    abstract fun apply(bitmap: Bitmap)
}
