package com.prinovo.app.motion.scene

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import app.ads.AppHolder
import app.core.ContextProvider
import app.core.FileState
import app.core.fileExists
import app.core.sha1Bytes
import app.core.toHex
import com.prinovo.app.motion.scene.serializer.serializeScene

/** SHA-1 of the scene's project file text, in hex. */
val Scene.sha1: String get() = serializeScene(this).sha1Bytes().toHex()

/** Whether the image or video the element is filled with cannot be found. */
val SceneElement.missingMedia: Boolean
    get() {
        if (fillType != FillType.MEDIA) return false
        val uri = (if (type.hasFillVideo) fillVideo else null) ?: (if (type.hasFillImage) fillImage else null) ?: return false
        return ContextProvider(AppHolder.context).fileExists(uri) == FileState.NotExist
    }

/**
 * A [width] by [height] picture of the colour for menus: a rounded rectangle over a checkerboard
 * of [gridColor] (none when 0) that shows through a translucent colour, with a grey border.
 */
fun SolidColor.makeSwatch(width: Int, height: Int = width, borderWidth: Float = 0f, cornerRadius: Float = 0f, gridColor: Int = 0xFFCCCCCC.toInt()): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val rect = RectF(borderWidth / 2f, borderWidth / 2f, width - borderWidth / 2f, height - borderWidth / 2f)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    if (gridColor != 0) {
        canvas.save()
        canvas.clipPath(Path().apply { addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW) })
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        paint.color = gridColor
        val cell = maxOf(4, minOf(width, height) / 6)
        for (y in 0 until height step cell) for (x in 0 until width step cell) {
            if ((x / cell + y / cell) % 2 == 0) canvas.drawRect(x.toFloat(), y.toFloat(), (x + cell).toFloat(), (y + cell).toFloat(), paint)
        }
        canvas.restore()
    }
    paint.color = toInt()
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    if (borderWidth > 0f) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = borderWidth
        paint.color = 0xFF808080.toInt()
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }
    return bitmap
}
