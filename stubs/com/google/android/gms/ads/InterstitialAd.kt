// Stand-in for the Google Mobile Ads SDK (no served package): no ad is ever loaded, so showing
// one shows nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class InterstitialAd {
    fun show(request: AdRequest) {}
}
