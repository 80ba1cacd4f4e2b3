/*
 * Installs a process-wide uncaught-exception handler that saves crash reports for exceptions the
 * Facebook SDK counts as its own. It also uploads reports saved earlier. Nothing happens until
 * enable() is called: it first tries the upload, then wraps whatever default handler exists so
 * every crash still reaches that handler. Saved reports stay on disk until an upload succeeds, and
 * later enable() calls send them again.
 */
package app.crash

import android.util.Log
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility
import org.json.JSONArray
import org.json.JSONException

class CrashHandler private constructor(private val defaultHandler: Thread.UncaughtExceptionHandler?) :
    Thread.UncaughtExceptionHandler {
    private class CrashReportComparator : Comparator<InstrumentData> {
        override fun compare(a: InstrumentData, b: InstrumentData) = a.compareTo(b)

        companion object {
            // The order comes entirely from InstrumentData.compareTo; this comparator adds no
            // ordering of its own.
            val NEWEST_FIRST = CrashReportComparator()
        }
    }

    /**
     * Only SDK-related exceptions are analyzed and saved, but every exception is then passed to
     * the handler that was the default before enable().
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        if (InstrumentUtility.isSDKRelatedException(e)) {
            ExceptionAnalyzer.execute(e)
            InstrumentData.Builder.build(
                e,
                InstrumentData.Type.CrashReport
            ).save()
        }
        // With no earlier default handler, the exception goes nowhere else after the save.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e)
        }
    }

    companion object {
        private val LOG_TAG = CrashHandler::class.java.canonicalName

        /**
         * Set once by enable() while it holds the companion's lock; non-null means this handler is
         * already installed.
         */
        private var instance : CrashHandler? = null

        private fun uploadCrashReports() {
            if (Utility.isDataProcessingRestricted) {
                return
            }

            // Files that fail isValid are neither sent nor cleared by this method.
            val reports = InstrumentUtility.listExceptionReportFiles().map(InstrumentData.Builder::load)
            val validReports = reports.filter(InstrumentData::isValid)
            val sorted = validReports.sortedWith(CrashReportComparator.NEWEST_FIRST)

            // Send at most five reports.
            val reportsToSend = JSONArray()
            // For example, 8 valid reports give coerceAtMost(5) = 5, so indices 0 to 4 are sent; 3
            // reports send all 3.
            for (i in 0 until sorted.size.coerceAtMost(5)) {
                reportsToSend.put(sorted[i])
            }

            InstrumentUtility.sendReports("crash_reports", reportsToSend, object : GraphRequest.Callback {
                override fun onCompleted(response: GraphResponse) {
                    try {
                        // Files are deleted only when error is null and jsonObject has "success" set to
                        // true. A JSONException leaves them on disk for a later run.
                        if (response.error == null) {
                            val stats = response.jsonObject
                            if (stats != null) {
                                if (stats.getBoolean("success")) {
                                    for (report in sorted) {
                                        report.clear()
                                    }
                                }
                            }
                        }
                    } catch (ex: JSONException) {
                        // ignored
                    }
                }
            })
        }

        @JvmStatic
        fun enable() {
            // The lock covers both the instance check and the install, so concurrent enable()
            // calls install at most one handler.
            synchronized(this) {
                // Upload any crash reports persisted previously.
                if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                    uploadCrashReports()
                }
                // A repeat call only logs, but the upload above still runs on every call where
                // getAutoLogAppEventsEnabled() is true.
                if (instance == null) {
                    // The previous handler is captured before it is replaced so that
                    // uncaughtException can forward to it.
                    val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
                    val newHandler = CrashHandler(oldHandler)
                    instance = newHandler
                    Thread.setDefaultUncaughtExceptionHandler(newHandler)
                } else {
                    Log.w(LOG_TAG, "Already enabled!")
                }
            }
        }
    }
}
