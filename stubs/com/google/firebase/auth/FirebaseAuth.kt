// Stand-in for Firebase Authentication (no served package): one instance per Firebase app, which
// keeps the emulator address it was pointed at. No one is signed in until the sign-in screen of the
// FirebaseUI stand-in signs in the one local user; listeners hear of each change on the main thread.
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp

interface UserInfo {
    val providerId: String
}

class FirebaseUser internal constructor(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?,
    val providerData: List<UserInfo>,
) {
    val isAnonymous = false
    val isEmailVerified = false
}

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    var emulatorHost: String? = null
        private set
    var emulatorPort = 0
        private set

    var currentUser: FirebaseUser? = null
        private set

    private val listeners = mutableListOf<AuthStateListener>()

    fun useEmulator(host: String, port: Int) {
        emulatorHost = host
        emulatorPort = port
    }

    /** The listener hears the current state at once, as with the real one. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signOut() {
        if (currentUser == null) return
        currentUser = null
        notifyListeners()
    }

    /** What the sign-in screen does once the user has chosen a provider. */
    internal fun signIn(user: FirebaseUser) {
        currentUser = user
        notifyListeners()
    }

    private fun notifyListeners() {
        listeners.toList().forEach { post { it.onAuthStateChanged(this) } }
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instances.getOrPut(FirebaseApp.DEFAULT_APP_NAME) { FirebaseAuth() }

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = instances.getOrPut(app.name) { FirebaseAuth() }
    }
}

/** Signs in the one local user of this device, through [providerId]. */
internal fun signInLocalUser(providerId: String) {
    FirebaseAuth.getInstance().signIn(FirebaseUser("local-user", "Local User", "local.user@localhost", null,
        listOf(object : UserInfo { override val providerId = providerId })))
}
