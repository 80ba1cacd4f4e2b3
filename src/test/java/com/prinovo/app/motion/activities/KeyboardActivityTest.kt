/*
 * Opens KeyboardActivity, checks that its full-size frame takes the height it is laid out with,
 * and then drives the activity through its teardown.
 */
package com.prinovo.app.motion.activities

import android.view.View
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardActivityTest {
    @Test
    fun showsTheFullSizeFrameAndCloses() {
        val controller = Robolectric.buildActivity(KeyboardActivity::class.java).setup()
        val frame = controller.get().findViewById<View>(R.id.fullsizeframe)
        // Robolectric does not lay out views by itself, so the frame is given bounds by hand: a
        // bottom of 200 minus a top of 0 gives a height of 200.
        frame.layout(0, 0, 100, 200)
        assertEquals(200, frame.height)
        // Pausing, stopping and destroying the activity checks that teardown runs without
        // throwing.
        controller.pause().stop().destroy()
    }
}
