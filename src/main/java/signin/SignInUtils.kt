/*
 * Runs a sign-in flow for activities. checkNetworkAndSignIn shows a dialog when there is no
 * connection, opens the privacy activity when agreement is not stored, and otherwise launches the
 * FirebaseUI sign-in screen. The host activity must pass its activity results to
 * handleSignInResult, which claims the two request codes. The shared smartLockDisabled flag is set
 * by signOut and cleared after a successful sign-in, and it decides whether Smart Lock is enabled
 * on the next launch.
 */
package signin

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.ads.AppHolder
import com.prinovo.app.motion.activities.PrivacyPolicyActivity
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth

/**
 * Lives for the process only, so it is false again after a restart even if the user had signed
 * out.
 */
private var smartLockDisabled = false

private const val REQUEST_SIGN_IN = 12001
private const val REQUEST_ASK_PRIVACY = 12002

/**
 * Returns true when it consumed the result: a successful sign-in, or a privacy result that led to
 * sign-in being launched. A cancelled sign-in, any other request code, or any other privacy
 * outcome returns false.
 */
fun AppCompatActivity.handleSignInResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    when (requestCode) {
        REQUEST_SIGN_IN -> {
            if (resultCode == Activity.RESULT_OK) {
                // フラグをリセットする
                smartLockDisabled = false
                return true
            }
        }
        REQUEST_ASK_PRIVACY -> {
            // Both the result code 151 and the stored agreement must hold before sign-in is
            // relaunched.
            if(resultCode == 151 && AppPreferences.agreedPrivacy) {
                launchSignIn(this)
                return true
            }
        }
    }
    return false
}

fun Activity.checkNetworkAndSignIn() {
    val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork: NetworkInfo? = connMgr.activeNetworkInfo
    // A null active network counts as not connected.
    val isConnected: Boolean = activeNetwork?.isConnectedOrConnecting == true

    if (!isConnected) {
        AlertDialog.Builder(this).setTitle(R.string.no_network_connection).setMessage(R.string.no_network_connection_explain)
            .setPositiveButton(R.string.close_button, DismissListener).create().show()
    } else if(!AppPreferences.agreedPrivacy) {
        startActivityForResult(
            Intent(this, PrivacyPolicyActivity::class.java),
            REQUEST_ASK_PRIVACY
        )
    } else {
        launchSignIn(this)
    }
}

fun signOut() {
    // Firebase からログアウト
    val accountType = FirebaseAuth.getInstance().currentUser?.providerData?.any { it.providerId == "google.com" } == true
    FirebaseAuth.getInstance().signOut()

    if(accountType) {
        // Google サインアウト
        GoogleSignIn.getClient(
            AppHolder.context.applicationContext,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
        ).signOut()
    }

    // サインアウト後に自動サインインが発動しないようにフラグを設定
    smartLockDisabled = true
}

/**
 * The result comes back to handleSignInResult under REQUEST_SIGN_IN.
 */
private fun launchSignIn(activity: Activity) {// Choose authentication providers
    val providers = listOf(
        AuthUI.IdpConfig.GoogleBuilder().build(), AuthUI.IdpConfig.FacebookBuilder().build()
    )

    // Create and launch sign-in intent
    activity.startActivityForResult(
        AuthUI.getInstance().createSignInIntentBuilder().setIsSmartLockEnabled(!smartLockDisabled)
            .setLogo(R.drawable.ac_alightmotion_bi_color_xlarge2).setTheme(R.style.FirebaseAlightLoginTheme)
            .setAvailableProviders(providers).build(), REQUEST_SIGN_IN
    )
}

/**
 * It has no state, so one object serves every dialog.
 */
private object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
