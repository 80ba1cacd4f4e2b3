/*
 * Exercises the account screen: signing in and out from the home screen, the throttle on the
 * menu's refresh action, and what a signed-in user without a membership sees. The sign-in helper
 * walks the chain the screen launches, privacy consent first and then the sign-in activity,
 * feeding each started activity's result back by hand. Refresh limits live in RefreshThrottle's
 * fields rather than in the activity. The tests set those fields to shape the timing, and the
 * @After step zeroes them and signs out so nothing carries into the next test.
 */
package com.prinovo.app.motion.activities

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.KickoffActivity
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import host.openFromHome
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import refresh.RefreshThrottle
import signin.signOut

/** Signs in through the screen's own button as a new user would: privacy consent, then the sign-in screen. */
internal fun MyAccountActivity.signInAsNewUser() {
    // Clearing the stored consent makes the button start the privacy screen first, which the next
    // line expects.
    AppPreferences.agreedPrivacy = false
    findViewById<View>(R.id.signInButton).performClick()
    val privacyRequest = shadowOf(this).nextStartedActivityForResult
    // The privacy screen is built from the started intent and agreed to, and only its result code
    // is passed back.
    val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, privacyRequest.intent).setup().get()
    privacy.findViewById<Button>(R.id.agreeButton).performClick()
    shadowOf(this).receiveResult(privacyRequest.intent, shadowOf(privacy).resultCode, null)
    val signInRequest = shadowOf(this).nextStartedActivityForResult
    // The sign-in activity is set up and its result code returned without any input; the tests
    // then expect the account name "Local User".
    val signIn = Robolectric.buildActivity(KickoffActivity::class.java, signInRequest.intent).setup().get()
    shadowOf(this).receiveResult(signInRequest.intent, shadowOf(signIn).resultCode, null)
    // Drains the main looper so work queued while handling the results runs before the caller
    // checks the screen.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lays [list] out so that its adapter's rows exist as child views. */
internal fun layOut(list: RecyclerView) {
    // An exact width with a 1920 height cap lets the RecyclerView create its rows, which the
    // callers reach through getChildAt.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
    list.layout(0, 0, 1080, 1920)
}

@RunWith(RobolectricTestRunner::class)
class MyAccountActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun reset() {
        // Zeroing both fields lets the next test's first refresh pass the throttle.
        RefreshThrottle.lastRefreshNanos = 0L
        RefreshThrottle.refreshCount = 0
        signOut()
        idle()
    }

    private fun openMenuAndChooseRefresh(activity: MyAccountActivity) {
        activity.findViewById<View>(R.id.menuButton).performClick()
        // The menu opens in a popup, so its list is reached through the application's latest popup
        // window rather than the activity's views.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.menuList)
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 600, 1200)
        // Refresh is expected to be the menu's first row.
        list.getChildAt(0).performClick()
        idle()
    }

    @Test
    fun fromTheHomeScreenANewUserSignsInAndOut() {
        val activity = openFromHome<MyAccountActivity>(R.id.myAccountButton)
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signInButton).visibility)
        // Signed out, the account name is empty.
        assertEquals("", activity.findViewById<TextView>(R.id.accountNameText).text.toString())

        activity.signInAsNewUser()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.signInButton).visibility)
        assertEquals("Local User", activity.findViewById<TextView>(R.id.accountNameText).text.toString())

        activity.findViewById<View>(R.id.signOutButton).performClick()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signedOutTitle).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.signOutButton).visibility)
    }

    @Test
    fun aRefreshWithinFiveSecondsOfTheLastIsRefused() {
        val activity = Robolectric.buildActivity(MyAccountActivity::class.java).setup().get()
        idle()

        openMenuAndChooseRefresh(activity)
        assertEquals(1, RefreshThrottle.refreshCount)
        // The second refresh follows the first almost at once, well within five seconds, so the
        // count stays at 1.
        openMenuAndChooseRefresh(activity)
        assertEquals(1, RefreshThrottle.refreshCount)
    }

    @Test
    fun afterFiveRefreshesTheSixthIsRefusedUntilTwoMinutesPass() {
        val activity = Robolectric.buildActivity(MyAccountActivity::class.java).setup().get()
        idle()
        // Five refreshes ending one minute ago put the count at its limit.
        RefreshThrottle.refreshCount = 5
        RefreshThrottle.lastRefreshNanos = System.nanoTime() - 60_000_000_000L

        openMenuAndChooseRefresh(activity)
        // At 60 seconds the sixth is refused and the count stays at 5.
        assertEquals(5, RefreshThrottle.refreshCount)

        // At 121 seconds, past two minutes, the refresh goes through and the count starts again at
        // 1 rather than reaching 6.
        RefreshThrottle.lastRefreshNanos = System.nanoTime() - 121_000_000_000L
        openMenuAndChooseRefresh(activity)
        assertEquals(1, RefreshThrottle.refreshCount)
    }

    @Test
    fun signedInTheRefusedLicenceLeavesOnlyTheUpgradeCard() {
        val activity = Robolectric.buildActivity(MyAccountActivity::class.java).setup().get()
        idle()
        activity.signInAsNewUser()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signOutButton).visibility)
        assertEquals("Local User", activity.findViewById<TextView>(R.id.accountNameText).text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.licenseList)
        layOut(list)
        // A signed-in user without a membership sees one card, titled as having no membership,
        // whose button offers the membership options.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(activity.getString(R.string.no_membership_title),
            list.getChildAt(0).findViewById<TextView>(R.id.licenseTitle).text.toString())
        assertEquals(activity.getString(R.string.membership_options),
            list.getChildAt(0).findViewById<Button>(R.id.licenseActionButton).text.toString())
    }

    @Test
    fun theMembershipOptionsOpenThePurchaseScreenWithNoPendingTicketOrSignInTextWhenNothingIsPending() {
        val account = openFromHome<MyAccountActivity>(R.id.myAccountButton)
        account.signInAsNewUser()
        val cards = account.findViewById<RecyclerView>(R.id.licenseList)
        layOut(cards)
        // The card's button is expected to start PurchaseActivity for a result, built below from
        // that intent.
        cards.getChildAt(0).findViewById<Button>(R.id.licenseActionButton).performClick()

        // Not made visible: the features' endless auto-scroll would run frames without end here
        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java, shadowOf(account).nextStartedActivityForResult.intent)
            .create().start().resume().get()
        idle()
        // With nothing pending, none of these views may be visible; GONE and INVISIBLE both pass.
        for (text in listOf(R.id.deferred_termination, R.id.textView405, R.id.signIn_desc)) {
            assertNotEquals(View.VISIBLE, purchase.findViewById<View>(text).visibility)
        }
    }
}
