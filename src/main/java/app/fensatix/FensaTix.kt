package app.fensatix

import android.os.Handler
import android.os.Looper
import com.facebook.l_2
import crashreport.CrashLogger
import crashreport.CrashReport.CrashReportFactory
import crashreport.CrashReport.CrashReportType
import java.util.WeakHashMap

object FensaTix {

  /**
   * Weak keys: a marked object stays blocked only while reachable, and guarded code returns early
   * for it.
   */
  private val crashingObjects: MutableSet<Any> = java.util.Collections.newSetFromMap(WeakHashMap())
  private var enabled = false

  @JvmStatic
  fun enable() {
    enabled = true
  }

  @JvmStatic
  fun isPostingEnabled(): Boolean {
    return false
  }

  @JvmStatic
  fun isObjectCrashed(o: Any): Boolean {
    return crashingObjects.contains(o)
  }

  @JvmStatic
  fun reportCrash(e: Throwable?, o: Any) {
    // Before enable(), crashes are neither marked nor logged.
    if (!enabled) return
    crashingObjects.add(o)
    if (l_2.j()) {
      CrashLogger.log(e)
      CrashReportFactory.create(e, CrashReportType.FensaTix).save()
    }
    postCrashOnMainThread(e)
  }

  @JvmStatic
  fun postCrashOnMainThread(throwable: Throwable?) {
    // Always false, so nothing is posted.
    if (isPostingEnabled()) {
      Handler(Looper.getMainLooper()).post(object : Runnable {
        override fun run() {
          if (isObjectCrashed(this)) return
          try {
            throw RuntimeException(throwable)
          } catch (t: Throwable) {
            reportCrash(t, this)
          }
        }
      })
    }
  }
}
