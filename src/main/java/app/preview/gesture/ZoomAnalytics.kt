/*
 * Sends one "preview_zoom" analytics event carrying the zoom flag, the zoom level as a float and
 * whether a selection exists.
 */
package app.preview.gesture

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Logs a change of the preview zoom. */
fun FirebaseAnalytics.logZoom(isZoom: Boolean, zoom: Float, hasSelect: Boolean) {
    logEvent("preview_zoom", Bundle().apply {
        putBoolean("zoom", isZoom)
        putFloat("level", zoom)
        putBoolean("has_select", hasSelect)
    })
}
