/*
 * Handles the lag notice's guide button. It logs lag_notice_show_guide with lagFeedback, closes
 * the dialog, and opens the performance guide page through an ACTION_VIEW intent.
 */
package com.prinovo.app.motion.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.prinovo.app.motion.persist.AppPreferences
import com.google.firebase.analytics.FirebaseAnalytics

@Suppress("OVERRIDE_BY_INLINE")
internal class LagNoticeGuideClickListener(val activity: EditActivity): DialogInterface.OnClickListener {
    override inline fun onClick(dialog: DialogInterface, which: Int) {
        FirebaseAnalytics.getInstance(activity).logEvent("lag_notice_show_guide", Bundle().apply { putLong("lag_feedback", activity.lagFeedback) })
        dialog.dismiss()

        val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.motionapp.example/performanceguide"))
        activity.startActivity(i)

        // The flag is written only after startActivity returns, so an exception from launching the
        // viewer leaves it unset.
        AppPreferences.showedLagNotice = true
    }
}
