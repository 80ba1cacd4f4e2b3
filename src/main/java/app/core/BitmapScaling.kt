package app.core

import android.graphics.Bitmap

/** The bitmap scaled down, keeping its proportions, to fit [maxWidth] x [maxHeight]; itself when it fits. */
fun Bitmap.scaledWithin(maxWidth: Int, maxHeight: Int): Bitmap {
    val scale = minOf(maxWidth.toFloat() / width, maxHeight.toFloat() / height)
    if (scale >= 1f) return this
    return Bitmap.createScaledBitmap(this, maxOf(1, (width * scale).toInt()), maxOf(1, (height * scale).toInt()), true)
}
