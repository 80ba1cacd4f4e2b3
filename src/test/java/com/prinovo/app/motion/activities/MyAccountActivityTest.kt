package com.prinovo.app.motion.activities

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import refresh.RefreshThrottle

@RunWith(RobolectricTestRunner::class)
class MyAccountActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun reset() {
        RefreshThrottle.lastRefreshNanos = 0L
        RefreshThrottle.refreshCount = 0
    }

    private fun openMenuAndChooseRefresh(activity: MyAccountActivity) {
        activity.findViewById<View>(R.id.menuButton).performClick()
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.menuList)
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 600, 1200)
        list.getChildAt(0).performClick()
        idle()
    }

    @Test
    fun signedOutTheScreenOffersSignInAndNoAccount() {
        val activity = Robolectric.buildActivity(MyAccountActivity::class.java).setup().get()
        idle()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signedOutTitle).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signInButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.signOutButton).visibility)
        assertEquals("", activity.findViewById<TextView>(R.id.accountNameText).text.toString())
    }

    @Test
    fun aRefreshWithinFiveSecondsOfTheLastIsRefused() {
        val activity = Robolectric.buildActivity(MyAccountActivity::class.java).setup().get()
        idle()

        openMenuAndChooseRefresh(activity)
        assertEquals(1, RefreshThrottle.refreshCount)
        openMenuAndChooseRefresh(activity)
        assertEquals(1, RefreshThrottle.refreshCount)
    }

    @Test
    fun afterFiveRefreshesTheSixthIsRefusedUntilTwoMinutesPass() {
        val activity = Robolectric.buildActivity(MyAccountActivity::class.java).setup().get()
        idle()
        RefreshThrottle.refreshCount = 5
        RefreshThrottle.lastRefreshNanos = System.nanoTime() - 60_000_000_000L

        openMenuAndChooseRefresh(activity)
        assertEquals(5, RefreshThrottle.refreshCount)

        RefreshThrottle.lastRefreshNanos = System.nanoTime() - 121_000_000_000L
        openMenuAndChooseRefresh(activity)
        assertEquals(1, RefreshThrottle.refreshCount)
    }
}
