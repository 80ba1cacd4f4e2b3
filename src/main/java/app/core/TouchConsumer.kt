/*
 * Touch listener that consumes every event by always returning true.
 */
package app.core

import android.view.MotionEvent
import android.view.View

internal object TouchConsumer : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean = true
}
