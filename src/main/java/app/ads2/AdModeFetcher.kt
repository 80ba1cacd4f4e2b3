/*
 * Fetches the ad mode through a "getAdMode" call and keeps the first successful reply in a
 * file-level cache. When the cache is filled, fetchAdMode answers from it at once. Otherwise it
 * waits briefly in the background, builds the request from package data and dispatches it.
 */
package app.ads2

import app.ads.AppHolder
import app.account.billing.AccountManager
import com.prinovo.app.motion.ads.AdModeRequest
import com.prinovo.app.motion.ads.AdModeResponse
import com.prinovo.app.motion.persist.AppPreferences
import app.core.runInBackground
import app.core.typedCall

private var cachedResponse : AdModeResponse? = null
/**
 * Returns AdModeResponse(false) until a fetch has succeeded, and does not store that fallback.
 */
fun getCachedResponse() = cachedResponse ?: AdModeResponse(false)

fun fetchAdMode(completion: (AdModeResponse) -> Unit) {
    cachedResponse?.let {
        return completion.invoke(it)
    }

    val q = typedCall<AdModeRequest, AdModeResponse>("getAdMode")
    val packageInfo = AppHolder.app.applicationContext.packageManager.getPackageInfo(AppHolder.app.packageName, 64)
    runInBackground {
        Thread.sleep( if(AppPreferences.testEEA) 1000L else 5L)
    }.onResult {
        val request = AdModeRequest(1,
            "android",
            AppHolder.app.packageName,
            packageInfo.versionName,
            packageInfo.versionCode,
            if (AppPreferences.testEEA && AccountManager.isInternalUser()) "eea" else "normal"
        )
        q.dispatch(request) {
            it.getOrNull().let {
                // A failed or empty reply is not cached, so the next fetchAdMode call dispatches
                // again.
                if(it == null) {
                    completion.invoke(AdModeResponse(false))
                } else {
                    cachedResponse = it
                    completion.invoke(it)
                }
            }
        }
    }
}
