/*
 * Logs a lag_notice_cancel analytics event with the activity's current lagFeedback when the lag
 * notice is cancelled. Unlike the guide and don't-ask buttons, it leaves showedLagNotice unset.
 */
package com.prinovo.app.motion.activities

import android.content.DialogInterface
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

@Suppress("OVERRIDE_BY_INLINE")
internal class LagNoticeCancelListener(val activity: EditActivity): DialogInterface.OnCancelListener {


    override inline fun onCancel(dialog: DialogInterface) {

        FirebaseAnalytics.getInstance(activity).logEvent("lag_notice_cancel", Bundle().apply { putLong("lag_feedback", activity.lagFeedback) })
    }
}
