/*
 * Draws a bitmap of two by two cells, white with grey top-left and bottom-right cells, and tiles
 * it in both directions as a drawable. renderDrawable gives the same checkerboard.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.view.View

/** The grey and white checkerboard shown behind translucent colours. */
object ImageUtils {
    fun checkerboard(view: View): BitmapDrawable {
        // Cells are 4 dp but at least 1 px: at density 2.75 that is 11 px, making a 22 px tile.
        val cell = maxOf(1, (4 * view.resources.displayMetrics.density).toInt())
        val bitmap = Bitmap.createBitmap(cell * 2, cell * 2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(0xFFFFFFFF.toInt())
        val paint = Paint().apply { color = 0xFFCCCCCC.toInt() }
        canvas.drawRect(0f, 0f, cell.toFloat(), cell.toFloat(), paint)
        canvas.drawRect(cell.toFloat(), cell.toFloat(), cell * 2f, cell * 2f, paint)
        return BitmapDrawable(view.resources, bitmap).apply { setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) }
    }

    fun renderDrawable(view: View): BitmapDrawable = checkerboard(view)
}
