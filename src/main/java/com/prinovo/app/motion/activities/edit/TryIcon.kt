/*
 * Draws a badge: a filled rounded rectangle holding one line of centered text, placed against the
 * view's right edge, with a small downward triangle under it. All sizing happens in onDraw, which
 * shrinks the text to fit maxWidth, widens the box to at least minWidth, and leaves cueHeight at
 * the bottom for the triangle.
 */
package com.prinovo.app.motion.activities.edit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil

import com.prinovo.motioz.R

class TryIcon(context: Context, attributeSet: AttributeSet?) :
    View(context, attributeSet) {

    private val fillColor = resources.getColor(R.color.C3, context.theme)
    private val fillPaint = Paint()

    private val textPaint = TextPaint()

    private val rectHeight = resources.getDimensionPixelSize(R.dimen.try_rect_height)
    private val cueWidth = resources.getDimensionPixelSize(R.dimen.try_cue_width).toFloat()
    private val cueHeight = resources.getDimensionPixelSize(R.dimen.try_cue_height).toFloat()

    private val text = resources.getString(R.string.try_)
    private val textSize = resources.getDimensionPixelSize(R.dimen.try_text_size).toFloat()
    private val textColor = resources.getColor(R.color.A9, context.theme)
    private val paddingHorizontal = resources.getDimensionPixelOffset(R.dimen.padding_2dp)
    private val minWidth = resources.getDimensionPixelOffset(R.dimen.try_min_width)
    private val maxWidth = resources.getDimensionPixelOffset(R.dimen.try_max_width)

    var round = resources.getDimensionPixelSize(R.dimen.color_view_round).toFloat()

    init {
        fillPaint.isAntiAlias = true
        fillPaint.color = fillColor
        fillPaint.style = Paint.Style.FILL

        textPaint.isAntiAlias = true
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = textColor
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The size is reset first so each draw starts from the full text size instead of the last
        // shrunk one.
        textPaint.textSize = textSize
        var textWidth = ceil(textPaint.measureText(text)).toInt()
        // Shrinks by one pixel at a time until the text plus padding on both sides fits maxWidth.
        while (textWidth + paddingHorizontal * 2 > maxWidth) {
            textPaint.textSize = textPaint.textSize - 1
            textWidth = ceil(textPaint.measureText(text)).toInt()
        }
        val textLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, textWidth)
            .setMaxLines(1)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .build()

        // Determine width of rectangle
        var rectWidth = minWidth
        // E.g. with minWidth 40, padding 2 and text 30 wide, 34 is under 40 so the box stays 40;
        // text 50 wide makes it 54.
        if (rectWidth < textWidth + paddingHorizontal * 2) {
            rectWidth = textWidth + paddingHorizontal * 2
        }

        val rectBottom = height - cueHeight

        // Moving the origin right by the leftover width puts the box against the view's right
        // edge.
        canvas.translate((width - rectWidth).toFloat(), 0f)

        // Draw background round rect
        canvas.save()
        canvas.drawRoundRect(0f, 0f, rectWidth.toFloat(), rectBottom, round, round, fillPaint)
        canvas.restore()

        // Draw text
        canvas.save()
        // Centers the layout both ways within the box, which ends cueHeight above the view's
        // bottom.
        canvas.translate(((rectWidth - textLayout.width) / 2).toFloat(), (rectBottom - textLayout.height) / 2)
        textLayout.draw(canvas)
        canvas.restore()

        // Draw triangle at bottom
        canvas.save()
        val triPath = Path()
        triPath.reset()
        // The triangle starts at 70% of the box width; e.g. a 40-wide box and a cue width of 10
        // give a base from 28 to 38 and a tip at 33 on the view's bottom edge.
        val triStart = rectWidth * 0.7f
        triPath.moveTo(triStart, rectBottom)
        triPath.lineTo(triStart+cueWidth, rectBottom)
        triPath.lineTo(triStart+cueWidth-cueWidth/2f, rectBottom+cueHeight)
        triPath.moveTo(triStart,rectBottom)
        triPath.close()
        canvas.drawPath(triPath, fillPaint)
        canvas.restore()
    }
}
