package com.prinovo.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The trim handles laid over a video's thumbnail strip. */
class VideoTrimView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** Takes the size of the strip it covers. */
    fun setSize(width: Int, height: Int) {
        layoutParams = layoutParams.apply {
            this.width = width
            this.height = height
        }
    }
}
