/*
 * Lazy debug message for a layout change; a null view prints its size as "null,null".
 */
package com.prinovo.app.motion.activities

import android.view.View

internal class LayoutChangeLog(private val view: View?) : Function0<String> {
    override fun invoke(): String = "onLayoutChange: size=${view?.width},${view?.height}"
}
