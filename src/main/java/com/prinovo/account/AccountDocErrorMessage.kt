/*
 * Supplies, when invoked, an IAP log line holding a Firestore exception's message.
 */
package com.prinovo.account

import com.google.firebase.firestore.FirebaseFirestoreException

internal class AccountDocErrorMessage(private val exception: FirebaseFirestoreException) : () -> String {
    override fun invoke(): String = "IAP: accountDocumentError: ${exception.message}"
}
