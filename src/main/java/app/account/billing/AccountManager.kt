/*
 * Keeps the signed-in user's state in one shared object. onAuthStateChanged removes any earlier
 * Firestore listeners, then recomputes the signed-in, internal, active and user-id flags from the
 * current user. For a signed-in user it also deletes the removeWatermark ticket document and
 * watches the user's account document. The getters return what the latest call cached, so they
 * report initial values until that call has run once. Account snapshots and errors pass through
 * AccountSnapshotListener to LicenseManager.
 */
package app.account.billing

import com.prinovo.account.LicenseManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.FirebaseFunctions

object AccountManager {

    private var ticketListener: ListenerRegistration? = null
    /**
     * Removed and cleared on each auth change before any new one is added, so these calls leave at
     * most one account listener attached.
     */
    private var accountListener: ListenerRegistration? = null

    fun onAuthStateChanged(auth: FirebaseAuth) {
        // Stop previous listeners if they were active.
        ticketListener?.remove()
        ticketListener = null

        accountListener?.remove()
        accountListener = null

        val user = auth.currentUser
        val db = FirebaseFirestore.getInstance()
        signedIn = user != null

        // A missing email counts as an empty string, so it fails the suffix check. The email must
        // also be verified.
        internalUser = user != null && user.isEmailVerified &&
                (user.email ?: "").endsWith("@studio.example")
        // Only anonymous users are inactive. With no user at all, active stays true.
        active = user?.let { !it.isAnonymous } ?: true
        userId = user?.uid

        // Runs after the flags are updated and also when signed out, so it sees the new state.
        LicenseManager.reloadAccount()
        if (user != null) {
            // Delete the watermark ticket document
            db.collection("account")
                .document(user.uid)
                .collection("tickets")
                .document("removeWatermark")
                .delete()

            // Listen account document
            LicenseManager.startAccountFetch()
            // Attached only after startAccountFetch has been called.
            accountListener = db.collection("account")
                .document(user.uid)
                .addSnapshotListener(AccountSnapshotListener)
        }
    }

    fun isWatermarkRemoved() : Boolean {
        return LicenseManager.hasWatermarkBenefit()
    }

    private var signedIn : Boolean = false
    fun isSignedIn() : Boolean {
        return signedIn
    }

    private var userId : String? = null
    fun getUserId(): String? {
        return userId
    }

    /**
     * Starts out true, not false, until the first auth change sets it.
     */
    private var internalUser: Boolean = true
    fun isInternalUser() : Boolean {
        return internalUser
    }

    fun getFirebaseAuth(): FirebaseAuth = FirebaseAuth.getInstance()

    fun getFirebaseFunctions(): FirebaseFunctions = FirebaseFunctions.getInstance()

    /** The company an account belongs to: staff accounts (internal users) are the company's own. */
    fun getCompanyID(uid: String): String? = if (internalUser) uid else null

    private var active : Boolean = true
    fun isActive() : Boolean {
        return active
    }

    internal object AccountSnapshotListener : EventListener<DocumentSnapshot> {
        override fun onEvent(
            snapshot: DocumentSnapshot?,
            firestoreException: FirebaseFirestoreException?
        ) {
            // Firestore supplies either a snapshot or an exception. A null snapshot goes down the
            // error path.
            if (snapshot != null) {
                LicenseManager.onAccountSnapshot(snapshot)
            } else {
                LicenseManager.onAccountError(firestoreException!!)
            }
        }
    }
}
