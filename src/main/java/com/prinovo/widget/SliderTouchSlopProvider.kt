/*
 * Returns the platform touch slop in pixels for the slider's context, looked up afresh on every
 * call.
 */
package com.prinovo.widget

import android.view.ViewConfiguration

internal class SliderTouchSlopProvider(private val slider: AlightSlider) : Function0<Int> {
        override fun invoke(): Int {
            return ViewConfiguration.get(slider.context).scaledTouchSlop
        }
    }
