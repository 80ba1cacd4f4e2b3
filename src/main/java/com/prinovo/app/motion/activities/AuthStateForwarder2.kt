/*
 * Relays each Firebase auth state change to the AccountManager, passing the FirebaseAuth instance
 * through unchanged.
 */
package com.prinovo.app.motion.activities

import app.account.billing.AccountManager
import com.google.firebase.auth.FirebaseAuth

private class AuthStateForwarder2(private val accountManager: AccountManager) : FirebaseAuth.AuthStateListener { override fun onAuthStateChanged(auth: FirebaseAuth) {
    accountManager.onAuthStateChanged(auth)
} }
