package app.image

import android.graphics.Bitmap
import android.graphics.Color
import app.filter.ImageFilter
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.times
import com.prinovo.app.motion.scene.toInt

/**
 * This filter tints the image with [color], scaling the tint by each pixel's red channel
 * @param color RGBA with which to tint the image
 */
class TintFilter(private val color: Int = Color.WHITE) : ImageFilter() {
    /**
     * Only the source pixel's red channel is read; its green, blue and alpha never reach the
     * result.
     */
    override fun apply(bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val red = Color.red(color) / 255f
        val green = Color.green(color) / 255f
        val blue = Color.blue(color) / 255f
        val alpha = Color.alpha(color) / 255f
        val tint = SolidColor(red, green, blue, alpha)
        for (x in 0 until width) {
            for (y in 0 until height) {
                // getPixels fills the array row by row with stride width, so pixel (x, y) sits at
                // x + y * width.
                var pix = pixels[x + y * width]
                // The red channel becomes a 0..1 factor on the tint; for example, red 51 scales
                // the tint by 0.2.
                pix = tint.times(Color.red(pix) / 255.0).toInt()
                pixels[x + y * width] = pix
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }
}
