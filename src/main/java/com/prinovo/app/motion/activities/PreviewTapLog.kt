/*
 * Lazy debug message embedding the MotionEvent's string form for a preview tap.
 */
package com.prinovo.app.motion.activities

import android.view.MotionEvent

internal class PreviewTapLog(private val event: MotionEvent) : Function0<String> {
    override fun invoke(): String = "previewGuide/ACTION_UP: $event"
}
