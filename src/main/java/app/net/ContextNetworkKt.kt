/*
 * Gathers Context helpers for connectivity, an English-locale context, analytics, storage
 * permissions and layout direction, plus argument-taking wrappers given distinct JVM names.
 * Connectivity callbacks come from a NetworkCallbackHolder: registerConnectivityCallback hands its
 * networkCallback to the ConnectivityManager, and unregisterConnectivityCallback must later get
 * the same holder so that the same callback object is removed.
 */
package app.net

import android.Manifest.permission
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.view.View
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale
import java.util.WeakHashMap

// English-locale contexts, cached per base context
private val localeContexts = WeakHashMap<Context, Context>()

fun Context.getConnectivityManager() : ConnectivityManager
 = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/**
 * Builds the English context once per base context and reuses it after that. The WeakHashMap holds
 * its keys weakly. Copying the current configuration first keeps every other setting of the base
 * resources and changes only the locale.
 */
fun Context.getEnglishContext(): Context =
  localeContexts.getOrPut(this) {
    val englishConfig = Configuration(resources.configuration).apply {
      locale = Locale.ENGLISH
    }
    createConfigurationContext(englishConfig)
  }

fun Context.getFirebaseAnalytics() = FirebaseAnalytics.getInstance(this)

/**
 * True only when an active network exists and reports connected or connecting. With no active
 * network the chain yields null, and null == true is false.
 */
fun Context.isNetworkConnected(): Boolean
 = getConnectivityManager().activeNetworkInfo?.isConnectedOrConnecting == true

fun Context.hasReadStoragePermission(): Boolean
 = ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

/**
 * Both the read and the write permission must be granted; one of them alone gives false.
 */
fun Context.hasStoragePermissions(): Boolean
 = hasReadStoragePermission() && hasWriteStoragePermission()

fun Context.hasWriteStoragePermission(): Boolean
 = ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

fun Context.isRtlLayout() = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

/** The forms that name the context as an argument. */
@JvmName("isNetworkConnectedIn")
fun isNetworkConnected(context: Context) = context.isNetworkConnected()

@JvmName("isRtlLayoutIn")
fun isRtlLayout(context: Context) = context.isRtlLayout()

@JvmName("hasReadStoragePermissionIn")
fun hasReadStoragePermission(context: Context) = context.hasReadStoragePermission()

/**
 * Only networks that have the internet capability reach the holder's callback.
 */
fun Activity.registerConnectivityCallback(cb: NetworkCallbackHolder) {
  getConnectivityManager().registerNetworkCallback(
    NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .build(),
    cb.networkCallback
  )
}

fun Activity.unregisterConnectivityCallback(cb: NetworkCallbackHolder) {
  getConnectivityManager().unregisterNetworkCallback(cb.networkCallback)
}
