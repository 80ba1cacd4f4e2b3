/*
 * Bridges Firebase auth events to AccountManager: each onAuthStateChanged callback passes the same
 * FirebaseAuth instance straight through, keeping no state here.
 */
package com.prinovo.app.motion.activities

import app.account.billing.AccountManager
import com.google.firebase.auth.FirebaseAuth

/**
 * Forwards Firebase authentication callbacks to [AccountManager].
 */
class AuthStateForwarder(private val account : AccountManager) : FirebaseAuth.AuthStateListener {
    override fun onAuthStateChanged(auth: FirebaseAuth) {
        account.onAuthStateChanged(auth)
    }
}
