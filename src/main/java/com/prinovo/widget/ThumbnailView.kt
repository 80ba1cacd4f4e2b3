package com.prinovo.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The strip of a video's thumbnails under its trim view. */
class ThumbnailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
