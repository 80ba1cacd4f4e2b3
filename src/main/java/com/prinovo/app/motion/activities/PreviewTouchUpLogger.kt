/*
 * Builds the touch-up log message from the MotionEvent's string form, only when invoked.
 */
package com.prinovo.app.motion.activities

import android.view.MotionEvent

@Suppress("OVERRIDE_BY_INLINE")
internal class PreviewTouchUpLogger(val event: MotionEvent): Function0<String> {

    override fun invoke() = "onPreviewTouchWithSelection/ACTION_UP: $event"
}
