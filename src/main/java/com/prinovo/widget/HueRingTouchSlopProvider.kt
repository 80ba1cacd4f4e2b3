/*
 * Returns the platform touch slop in pixels, scaled for the hue disc view's context, each time it
 * is invoked.
 */
package com.prinovo.widget

import android.view.ViewConfiguration

internal class HueRingTouchSlopProvider(private val view: HueDiscView) : Function0<Int> {
        override fun invoke(): Int {
            return ViewConfiguration.get(view.context).scaledTouchSlop
        }
    }
