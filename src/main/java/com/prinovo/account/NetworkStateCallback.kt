/*
 * On each available network, launches a coroutine in LicenseManager's scope. A signed-in account
 * whose last sync failed first has its status rechecked, and the default sync then starts in every
 * case.
 */
package com.prinovo.account

import android.net.ConnectivityManager
import android.net.Network
import app.account.billing.AccountManager
import kotlinx.coroutines.launch
import app.net.logDebug
class NetworkStateCallback internal constructor() : ConnectivityManager.NetworkCallback() {
  override fun onAvailable(network: Network) {
    LicenseManager.scope.launch {
      logDebug { "IAP: networkStateChange" }
      if (AccountManager.isSignedIn() && LicenseManager.isLastSyncFailed()) {
        LicenseManager.checkAccountStatus()
      }
      LicenseManager.startSyncDefault()
    }
  }
}
