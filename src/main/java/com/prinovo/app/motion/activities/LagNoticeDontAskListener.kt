/*
 * Handles the lag notice's don't-ask button. It closes the dialog, logs lag_notice_dont_ask with
 * the current lagFeedback, and then marks the notice as shown.
 */
package com.prinovo.app.motion.activities

import android.content.DialogInterface
import android.os.Bundle
import com.prinovo.app.motion.persist.AppPreferences
import com.google.firebase.analytics.FirebaseAnalytics

@Suppress("OVERRIDE_BY_INLINE")
internal class LagNoticeDontAskListener(val activity: EditActivity): DialogInterface.OnClickListener {
    override inline fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        FirebaseAnalytics.getInstance(activity).logEvent("lag_notice_dont_ask", Bundle().apply { putLong("lag_feedback", activity.lagFeedback) })

        // This is the same flag the guide button sets; the remind-later and cancel paths never
        // write it.
        AppPreferences.showedLagNotice = true
    }
}
