package com.prinovo.app.motion.ads

import androidx.annotation.Keep

/** Asks the server whether this install may show ads, and in which mode ("normal" or "eea"). */
@Keep
data class AdModeRequest(
    val requestVersion: Int,
    val platform: String,
    val packageName: String,
    val versionName: String?,
    val versionCode: Int,
    val mode: String,
)

@Keep
data class AdModeResponse(val allowAds: Boolean)
