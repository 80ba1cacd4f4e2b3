package app.preview.gesture

import android.view.MotionEvent
import com.prinovo.app.motion.scene.Vector2D

/** A touch on the preview with the scene point under it. */
class TouchEventWrapper(private val event: MotionEvent, private val position: Vector2D) {
    fun getMotionEvent() = event
    fun getPosition() = position
}
