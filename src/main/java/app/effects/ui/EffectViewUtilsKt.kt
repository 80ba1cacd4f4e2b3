/*
 * Draws a string as a tag bitmap: white text over a rounded rectangle with a border ring and a
 * transparent strip on its right, all sized and coloured from resources. A private EditText helper
 * splits touches between the trailing drawable area and the rest of the field.
 */
package app.effects.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.widget.EditText
import com.prinovo.motioz.R
import kotlin.math.ceil

/**
 * Convert a [String] to a tag [Bitmap].
 */
fun String.createTagBitmap(res: Resources): Bitmap {
    val textSize = res.getDimensionPixelSize(R.dimen.effect_tag_textsize)
    val paddingTop = res.getDimensionPixelSize(R.dimen.padding_3dp)
    val paddingH = res.getDimensionPixelSize(R.dimen.padding_15dp)
    val rectColor = res.getColor(R.color.S9, null)
    val strokeColor = res.getColor(R.color.W1, null)
    val strokeWidth = res.getDimensionPixelOffset(R.dimen.am_1dp)
    val rectHeight = res.getDimensionPixelOffset(R.dimen.effect_tag_height)
    val width = res.getDimensionPixelSize(R.dimen.margin_3dp)

    val paint = TextPaint()
    paint.isAntiAlias = true
    paint.color = Color.WHITE
    paint.textSize = textSize.toFloat()

    // The layout width is the measured text width rounded up to an int.
    val w = ceil(paint.measureText(this)).toInt()

    val staticLayout = StaticLayout.Builder.obtain(this, 0, length, paint, w)
        .build()
    // Width is text plus padding on both sides plus the strip; for 40 px of text, 15 px padding
    // and a 3 px strip the bitmap is 40 + 30 + 3 = 73 px wide, and its height comes only from
    // effect_tag_height.
    val bitmap = Bitmap.createBitmap(staticLayout.width + paddingH * 2 + width, rectHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val p = Paint()


    val rect = RectF(canvas.clipBounds)
    rect.right = rect.right - width
    // border color
    p.color = strokeColor
    // The border colour fills the whole tag first; the inner rectangle drawn next covers all but a
    // strokeWidth ring.
    canvas.drawRoundRect(rect, paddingH.toFloat(), paddingH.toFloat(), p)

    val rectInner = RectF(
        rect.left + strokeWidth,
        rect.top + strokeWidth,
        rect.right - strokeWidth,
        rect.bottom - strokeWidth
    )

    p.color = rectColor
    canvas.drawRoundRect(rectInner, paddingH.toFloat(), paddingH.toFloat(), p)

    canvas.translate(paddingH.toFloat(), paddingTop.toFloat())
    staticLayout.draw(canvas)
    return bitmap
}

private fun EditText.setEditTextTouchActions(onDrawableClick: (editText: EditText) -> Unit, onTouch: (event: MotionEvent) -> Unit) {
    setOnTouchListener { view, event ->
        if (view is EditText) {
            // if user click drawableEnd
            if (event.x >= view.width - view.totalPaddingEnd) {
                // Only the release inside the drawable area triggers the click; down and move
                // events there are dropped.
                if (event.action == MotionEvent.ACTION_UP) {
                    onDrawableClick(this)
                }
            } else {
                onTouch(event)
            }
        }
        // Returning true consumes every event, so the EditText's own touch handling does not run.
        true
    }
}
