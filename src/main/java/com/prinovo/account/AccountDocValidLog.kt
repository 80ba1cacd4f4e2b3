package com.prinovo.account

/**
 * The document is turned into text only when invoked.
 */
internal class AccountDocValidLog(private val doc: AccountDoc?) : () -> String {
    override fun invoke() = "IAP: accountDocumentChanged: VALID $doc"
}
