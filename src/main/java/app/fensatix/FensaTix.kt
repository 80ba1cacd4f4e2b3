/*
 * Tracks objects that have failed so callers can skip them. Once enable has run, reportCrash adds
 * the object to a weakly held set read by isObjectCrashed. When automatic event logging is on, it
 * also analyzes the throwable and saves instrument data.
 */
package app.fensatix

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import java.util.WeakHashMap

object FensaTix {

  /**
   * Weak keys let a flagged object be garbage collected; lookups use its equals and hashCode.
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
    if (!enabled) return
    crashingObjects.add(o)
    if (FacebookSdk.getAutoLogAppEventsEnabled()) {
      ExceptionAnalyzer.execute(e)
      InstrumentData.Builder.build(e, InstrumentData.Type.CrashShield).save()
    }
    postCrashOnMainThread(e)
  }

  @JvmStatic
  fun postCrashOnMainThread(throwable: Throwable?) {
    // isPostingEnabled returns false, so nothing is posted to the main thread here.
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
