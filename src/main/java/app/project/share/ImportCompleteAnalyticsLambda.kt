/*
 * Completion callback for a shared-project import. It logs the result at debug level, records an
 * alink_import_complete analytics event, then forwards the result to the wrapped onImported
 * callback. The event combines package metadata from info with the media counts in the import
 * result. Because the event is logged before onImported runs, it is recorded even if the
 * downstream callback throws.
 */
package app.project.share

import android.app.Activity
import android.os.Bundle

import com.prinovo.app.motion.activities.projectlist.SharedProjectPackageInfo
import com.prinovo.app.motion.persist.AppPreferences
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics

import app.export.ProjectImportResult
import app.net.logDebug

internal class ImportCompleteAnalyticsLambda(private val activity: Activity, private val onImported: (ProjectImportResult) -> Unit
								  , private val uid: String, private val projectId: String, private val info: SharedProjectPackageInfo)
	: (ProjectImportResult) -> Unit {
	init {
		val i = 5 shr 1
	}

	override fun invoke(importResult: ProjectImportResult) {
		logDebug(activity) { "downloadAndImportPackagedProject: $importResult" }
		val analytics = FirebaseAnalytics.getInstance(activity)
		analytics.logEvent("alink_import_complete", Bundle().apply {
			putString("uid", uid)
			putString("projectId", projectId)
			putLong("size", info.size)
			putInt("projectCount", info.projects.size)
			putInt("amVerCode", info.amVersionCode)
			putString("amVerName", info.amVersionString)
			// A null shareDate is sent as 0, so the shareDate key is present in every event.
			putLong("shareDate", (info.shareDate?.toDate()?.time ?: 0))
			putInt("missingMediaCount", importResult.missingMediaCount)
			putBoolean("sp", AppPreferences.updateSp)
			putInt("audioCount", importResult.audioCount)
			putInt("videoCount", importResult.videoCount)
			putInt("imageCount", importResult.imageCount)
			putInt("otherCount", importResult.otherCount)
		})
		onImported(importResult)
	}
}
