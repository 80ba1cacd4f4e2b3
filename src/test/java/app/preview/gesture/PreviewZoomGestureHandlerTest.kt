/*
 * Feeds synthesized touch events to PreviewZoomGestureHandler for a 1280×720 scene and reads the
 * result from holder.userPreviewMode. event builds finger pointers with ids 0 to n−1 at the given
 * x values, all at y 200. pointerDown and pointerUp put pointer index 1 in the index bits, so they
 * move the second finger. The test expects a pinch to leave a zoom of 1.25, two quick two-finger
 * taps to fit the view, and one more tap to bring 1.25 back.
 */
package app.preview.gesture

import android.view.MotionEvent
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreviewZoomGestureHandlerTest {
    private fun event(down: Long, time: Long, action: Int, vararg xs: Float): MotionEvent {
        val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 200f; pressure = 1f; size = 1f } }
        // All remaining fields (meta state, buttons, device, edge flags, source and flags) are 0,
        // and the x and y precision is 1.
        return MotionEvent.obtain(down, time, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    private val pointerDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    private val pointerUp = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

    /**
     * Two fingers at x 100 and 400, the second down 10 ms after the first and lifted at 40 ms, the
     * first lifted at 50 ms, with no movement in between.
     */
    private fun twoFingerTap(handler: PreviewZoomGestureHandler, at: Long) {
        handler.onTouchEvent(event(at, at, MotionEvent.ACTION_DOWN, 100f))
        handler.onTouchEvent(event(at, at + 10, pointerDown, 100f, 400f))
        handler.onTouchEvent(event(at, at + 40, pointerUp, 100f, 400f))
        handler.onTouchEvent(event(at, at + 50, MotionEvent.ACTION_UP, 100f))
    }

    @Test
    fun pinchZoomsAndTwoFingerDoubleTapResetsTheZoom() {
        val holder = SceneHolder(Scene(width = 1280, height = 720))
        val handler = PreviewZoomGestureHandler(holder, RuntimeEnvironment.getApplication())

        // the second finger moves away from the first: spans 300, 400, 500
        handler.onTouchEvent(event(0, 0, MotionEvent.ACTION_DOWN, 100f))
        handler.onTouchEvent(event(0, 10, pointerDown, 100f, 400f))
        handler.onTouchEvent(event(0, 100, MotionEvent.ACTION_MOVE, 100f, 500f))
        handler.onTouchEvent(event(0, 200, MotionEvent.ACTION_MOVE, 100f, 600f))
        handler.onTouchEvent(event(0, 290, pointerUp, 100f, 600f))
        handler.onTouchEvent(event(0, 300, MotionEvent.ACTION_UP, 100f))
        // The pinch leaves a zoom of 1.25 (within 1e-4), not the whole 300-to-500 span ratio of
        // about 1.67.
        assertEquals(1.25f, holder.userPreviewMode.zoom, 1e-4f)

        twoFingerTap(handler, 1000)
        // Starts 100 ms after the previous tap, close enough for the two taps to count as a double
        // tap.
        twoFingerTap(handler, 1100)
        assertTrue(holder.userPreviewMode.isFit)

        // at the fitted view a double tap brings the zoom back
        twoFingerTap(handler, 1200)
        // The zoom from before the fit is kept and restored by the next tap.
        assertEquals(1.25f, holder.userPreviewMode.zoom, 1e-4f)
    }
}
