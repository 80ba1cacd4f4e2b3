/*
 * Tests that the first start of the home screen launches the new-feature pager. It then checks
 * that the pager, after being recreated, shows three feature pages with matching tabs. Finally it
 * checks that the partial screen button finishes the pager.
 */
package com.prinovo.app.motion.activities.main

import android.os.Looper
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewFeaturePagerActivityTest {
    @Test
    fun aNewlyInstalledVersionShowsItsThreeNewFeaturesAtTheFirstStartOnly() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(NewFeaturePagerActivity::class.java.name, started.component!!.className)
        val controller = Robolectric.buildActivity(NewFeaturePagerActivity::class.java, started).setup()
        // Idling the main looper lets the pager bind its pages before the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle()
        // a rotation re-creates the pages from their saved state, and they show the same features
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(3, activity.findViewById<ViewPager2>(R.id.pager).adapter!!.itemCount)
        assertEquals(3, activity.findViewById<TabLayout>(R.id.tablayout).tabCount)
        assertEquals(activity.getString(R.string.new_feature_camera_object),
            activity.findViewById<TextView>(R.id.featureTitle).text.toString())
        activity.findViewById<android.view.View>(R.id.partialScreenButton).performClick()
        assertTrue(activity.isFinishing)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(home).nextStartedActivity)
    }
}
