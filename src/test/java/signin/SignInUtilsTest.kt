/*
 * Drives the app's sign-in flow under Robolectric against the stub libraries.
 * checkNetworkAndSignIn on a bare activity first starts the privacy screen for a result. Agreeing
 * there returns 151 and stores consent version 3. That code, handed to handleSignInResult, starts
 * the FirebaseUI sign-in screen, whose stub signs in the local user at once. Two further tests
 * cover a missing network, which shows a dialog and starts nothing, and disagreeing, which cancels
 * without consent.
 */
package signin

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.firebase.ui.auth.KickoffActivity
import com.google.firebase.auth.FirebaseAuth
import com.prinovo.app.motion.activities.PrivacyPolicyActivity
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignInUtilsTest {
    /**
     * The Tasks and FirebaseAuth stubs post their callbacks to the main looper, so nothing they
     * deliver runs until this drains it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun firstSignInAsksForPrivacyConsentThenSignsInTheLocalUser() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.checkNetworkAndSignIn()
        // It is started for a result, so its request code can be handed back to handleSignInResult
        // below.
        val privacyRequest = shadowOf(host).nextStartedActivityForResult
        assertEquals(PrivacyPolicyActivity::class.java.name, privacyRequest.intent.component!!.className)

        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, privacyRequest.intent).setup().get()
        privacy.findViewById<Button>(R.id.agreeButton).performClick()
        // The host must receive this same code from the privacy screen for the flow to go on to
        // sign-in.
        assertEquals(151, shadowOf(privacy).resultCode)
        assertTrue(privacy.isFinishing)
        assertTrue(AppPreferences.agreedPrivacy)
        assertEquals(3, AppPreferences.agreedPrivacyPolicyVersion)

        // The two activities are built separately, so the privacy result is passed to the host by
        // hand. True means the host recognised the request.
        assertTrue(host.handleSignInResult(privacyRequest.requestCode, 151, null))
        val signInRequest = shadowOf(host).nextStartedActivityForResult
        assertEquals(KickoffActivity::class.java.name, signInRequest.intent.component!!.className)
        // Building the stub sign-in screen signs in the local user in onCreate and finishes with
        // RESULT_OK.
        val signIn = Robolectric.buildActivity(KickoffActivity::class.java, signInRequest.intent).setup().get()
        assertEquals(AppCompatActivity.RESULT_OK, shadowOf(signIn).resultCode)
        assertNotNull(FirebaseAuth.getInstance().currentUser)

        // The sign-out callbacks run as posted main-looper tasks, so the user is only gone after
        // idle().
        signOut()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun withoutANetworkSignInShowsTheNoNetworkDialog() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // With no active network the connectivity check fails before any screen is started.
        shadowOf(host.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        host.checkNetworkAndSignIn()

        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun disagreeingOnAFirstPromptFinishesWithoutConsent() {
        // It is set to not agreed, so this prompt is a first one.
        AppPreferences.agreedPrivacy = false
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, Intent()).setup().get()
        privacy.findViewById<Button>(R.id.disagreeButton).performClick()
        assertTrue(privacy.isFinishing)
        assertEquals(AppCompatActivity.RESULT_CANCELED, shadowOf(privacy).resultCode)
        assertTrue(!AppPreferences.agreedPrivacy)
    }
}
