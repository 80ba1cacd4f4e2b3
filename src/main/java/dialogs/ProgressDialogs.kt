package dialogs

import android.view.Choreographer
import android.view.View

object ProgressDialogs {
    /** Something the editor keeps running while a gesture lasts; stop() ends it. */
    interface ActiveAnimation {
        fun stop()
        fun finish() = stop()
    }

    /** Nothing runs. */
    object IdleGestureState : ActiveAnimation {
        override fun stop() {}
    }

    /** Redraws [view] on every frame until stopped. */
    class FrameLoop(private val view: View) : ActiveAnimation, Choreographer.FrameCallback {
        private var running = true

        init {
            Choreographer.getInstance().postFrameCallback(this)
        }

        override fun doFrame(frameTimeNanos: Long) {
            if (!running) return
            view.invalidate()
            Choreographer.getInstance().postFrameCallback(this)
        }

        override fun stop() {
            running = false
            Choreographer.getInstance().removeFrameCallback(this)
        }
    }
}
