/*
 * Runs the sync steps and checks account status only when signed in.
 */
package com.prinovo.account

import app.account.billing.AccountManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.accountRefreshHandler() {
        LicenseManager.runSyncSteps()
        if (AccountManager.isSignedIn()) {
            LicenseManager.checkAccountStatus()
        }
        // Cleared so a later invalid account document may again request one update before default
        // sync starts.
        LicenseManager.launchPending = false
        LicenseManager.startSyncDefault()
    }
