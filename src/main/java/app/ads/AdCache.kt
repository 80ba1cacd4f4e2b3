/*
 * Holds one interstitial ad in a weak reference shared by every AdCache instance, so any instance
 * can set, get or show it; getAd returns null once the ad is collected.
 */
package app.ads

import android.content.Context
import java.lang.ref.WeakReference
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class AdCache() {

    constructor(context: Context) : this()

    companion object {
        private var ad: WeakReference<InterstitialAd>? = null
    }

    //set ad
    fun setAd(ad: InterstitialAd) {
        Companion.ad = WeakReference(ad)
    }

    //get ad
    fun getAd(): InterstitialAd? {
        return ad?.get()
    }

    //show ad
    fun showAd() {
        Companion.ad?.get()?.show(AdRequest.Builder().build())
    }

}
