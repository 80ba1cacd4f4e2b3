/*
 * Handles the lag notice's remind-later button by dismissing the dialog and logging
 * lag_notice_remind_later with the current lagFeedback. Unlike don't-ask and guide, it leaves
 * showedLagNotice untouched.
 */
package com.prinovo.app.motion.activities

import android.content.DialogInterface
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

@Suppress("OVERRIDE_BY_INLINE")
internal class LagNoticeRemindLaterListener(val activity: EditActivity): DialogInterface.OnClickListener {


    override inline fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        FirebaseAnalytics.getInstance(activity).logEvent("lag_notice_remind_later", Bundle().apply { putLong("lag_feedback", activity.lagFeedback) })
    }
}
