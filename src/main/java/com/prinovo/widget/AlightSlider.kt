package com.prinovo.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The slider view that [SliderTouchSlopProvider] serves: its touch slop is read on first use.
 * Nothing in the tree lays one out or says more of what it does.
 */
class AlightSlider(context: Context, attributeSet: AttributeSet? = null) : View(context, attributeSet) {
    val touchSlop by lazy(SliderTouchSlopProvider(this))
}
