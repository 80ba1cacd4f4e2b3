// Stand-in for FirebaseUI Auth (no served package): its sign-in screen signs in the one local user
// with the first of the offered providers, without asking, and returns RESULT_OK.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.firebase.auth.signInLocalUser

class AuthUI private constructor() {
    class IdpConfig private constructor(val providerId: String) {
        class GoogleBuilder {
            fun build() = IdpConfig("google.com")
        }

        class FacebookBuilder {
            fun build() = IdpConfig("facebook.com")
        }
    }

    inner class SignInIntentBuilder internal constructor() {
        private var providers = listOf<IdpConfig>()

        fun setIsSmartLockEnabled(enabled: Boolean) = this
        fun setLogo(logo: Int) = this
        fun setTheme(theme: Int) = this
        fun setAvailableProviders(idpConfigs: List<IdpConfig>) = apply { providers = idpConfigs }

        fun build(): Intent = Intent(Intent.ACTION_MAIN).setClassName(PACKAGE, KickoffActivity::class.java.name)
            .putExtra(EXTRA_PROVIDER, providers.first().providerId)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    companion object {
        internal const val EXTRA_PROVIDER = "provider"
        // The app's own package: the sign-in screen runs inside the app.
        private const val PACKAGE = "com.prinovo.motioz"
        private val instance = AuthUI()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** The sign-in screen. */
class KickoffActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        signInLocalUser(intent.getStringExtra(AuthUI.EXTRA_PROVIDER) ?: "password")
        setResult(RESULT_OK)
        finish()
    }
}
