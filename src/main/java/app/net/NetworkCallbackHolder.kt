/*
 * Adapts a Boolean listener to ConnectivityManager.NetworkCallback, reporting true on onAvailable
 * and false on onLost or onUnavailable, once per event.
 */
package app.net

import android.net.ConnectivityManager
import android.net.Network

class NetworkCallbackHolder(cb: (boolean: Boolean) -> Unit) {
  val callback = cb
  val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      callback(true)
    }

    override fun onLost(network: Network) {
      callback(false)
    }
    override fun onUnavailable() {
      callback(false)
    }
  }
}
