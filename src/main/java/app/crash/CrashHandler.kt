package app.crash

import android.util.Log
import com.facebook.internal.h_2
import com.facebook.l_2
import com.facebook.m_2
import com.facebook.p_2
import crashreport.CrashFiles
import crashreport.CrashLogger
import crashreport.CrashReport
import org.json.JSONArray
import org.json.JSONException

/**
 * Wraps the handler that was installed before it, so that handler still runs after a crash is
 * recorded.
 */
class CrashHandler private constructor(private val defaultHandler: Thread.UncaughtExceptionHandler?) :
    Thread.UncaughtExceptionHandler {
    private class CrashReportComparator : Comparator<CrashReport> {
        override fun compare(a: CrashReport, b: CrashReport) = a.compareTo(b)

        companion object {
            // The order comes entirely from CrashReport.compareTo; this comparator adds no
            // ordering of its own.
            val NEWEST_FIRST = CrashReportComparator()
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (CrashFiles.shouldRecord(e)) {
            CrashLogger.log(e)
            CrashReport.CrashReportFactory.fromThrowable(
                e,
                CrashReport.CrashReportType.CrashReport
            ).save()
        }
        // The previous handler is called only after the report is saved. When there was none, the
        // crash is just recorded.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e)
        }
    }

    companion object {
        private val LOG_TAG = CrashHandler::class.java.canonicalName

        private var instance : CrashHandler? = null

        private fun uploadCrashReports() {
            if (h_2.R()) {
                return
            }

            val reports = CrashFiles.listReportFiles().map(CrashReport.CrashReportFactory::fromFile)
            val validReports = reports.filter(CrashReport::isValid)
            val sorted = validReports.sortedWith(CrashReportComparator.NEWEST_FIRST)

            // Send at most five reports.
            val reportsToSend = JSONArray()
            // Caps the batch at five. With three valid reports, indices 0..2 are sent.
            for (i in 0 until sorted.size.coerceAtMost(5)) {
                reportsToSend.put(sorted[i])
            }

            CrashFiles.sendReports("crash_reports", reportsToSend, object : m_2.b_2 {
                override fun b(response: p_2) {
                    try {
                        // Files are deleted only when b() is null and d() has "success" set to
                        // true. A JSONException leaves them on disk for a later run.
                        if (response.b() == null) {
                            val stats = response.d()
                            if (stats != null) {
                                if (stats.getBoolean("success")) {
                                    for (report in sorted) {
                                        report.delete()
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
            // Locking makes checking and installing the instance one step, so two concurrent calls
            // cannot wrap the handler twice.
            synchronized(this) {
                // Upload any crash reports persisted previously.
                if (l_2.j()) {
                    uploadCrashReports()
                }
                // A repeat call only logs, but the upload above still runs on every call where
                // l_2.j() is true.
                if (instance == null) {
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
