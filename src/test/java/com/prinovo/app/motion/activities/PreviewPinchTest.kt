/*
 * Checks that a two-finger pinch on the editor first zooms the preview and, once a layer is
 * selected, scales that layer instead. The pinch is built as a series of MotionEvents sent
 * straight to the touch listener of the content root. The gesture's span rises from 200 to 600,
 * and both pinches are expected to give a factor of 2.
 */
package com.prinovo.app.motion.activities

import host.openEditor
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import com.prinovo.app.motion.scene.valueAtTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreviewPinchTest {
    /**
     * Two fingers on the preview, about the same point, whose distance goes 200, 300, 600; handed to
     * the preview's touch listener, since the panels stand over the preview on the test's small screen.
     */
    private fun pinch(view: View) {
        val cx = view.width / 2f
        fun event(action: Int, fingers: Int, span: Float): MotionEvent {
            val props = Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            // Finger i sits at cx + (i - 0.5) * span, so two fingers lie span apart about the
            // centre: at a span of 300 they are at cx - 150 and cx + 150. A lone finger sits at cx
            // - span / 2.
            val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = cx + (it - 0.5f) * span; y = 60f; pressure = 1f; size = 1f } }
            return MotionEvent.obtain(0, 10, action, fingers, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        }
        // Marks the pointer-down and pointer-up actions as belonging to pointer index 1, the
        // second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        val listener = shadowOf(view).onTouchListener
        listener.onTouch(view, event(MotionEvent.ACTION_DOWN, 1, 200f))
        listener.onTouch(view, event(MotionEvent.ACTION_POINTER_DOWN or second, 2, 200f))
        listener.onTouch(view, event(MotionEvent.ACTION_MOVE, 2, 300f))
        listener.onTouch(view, event(MotionEvent.ACTION_MOVE, 2, 600f))
        listener.onTouch(view, event(MotionEvent.ACTION_POINTER_UP or second, 2, 600f))
        listener.onTouch(view, event(MotionEvent.ACTION_UP, 1, 600f))
    }

    @Test
    fun pinchZoomsThePreviewThenScalesTheSelectedLayer() {
        val id = "55555555-0000-0000-0000-000000000011"
        val activity = openEditor(id, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\" />\n" +
            "</scene>")
        shadowOf(Looper.getMainLooper()).idle()
        // The touch listener that pinch() calls is read from the content root view.
        val preview = activity.findViewById<View>(android.R.id.content)

        // nothing selected: the pinch zooms the preview
        pinch(preview)
        // With nothing selected, the pinch is expected to leave the preview zoom at 2.
        assertEquals(2f, activity.sceneHolder.userPreviewMode.zoom, 1e-4f)

        // a selected layer on the zoomed preview: the pinch scales the layer
        activity.onItemTapped(1)
        val layerMode = activity.sceneHolder.editMode
        pinch(preview)
        val scale = activity.sceneHolder.scene.elements[0].transform.scale.valueAtTime(0f)
        assertEquals(2f, scale.x, 1e-4f)
        assertEquals(2f, scale.y, 1e-4f)
        assertEquals(2f, activity.sceneHolder.userPreviewMode.zoom, 1e-4f)
        // The zoom stays at 2 and the edit mode is unchanged, so the second pinch went to the
        // layer alone.
        assertEquals(layerMode, activity.sceneHolder.editMode)
    }
}
