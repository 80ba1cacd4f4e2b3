/*
 * Wraps android.util.Log so that messages are built lazily. Tags come from the receiver's class
 * plus the first four hex characters of its hash code: an object of class Foo hashing to 0x1a2b3c
 * is tagged "Foo[1a2b]". Debug and verbose calls pass only when loggingEnabled is set, and
 * logAsInfo moves them to info level. logInfo, logWarningLazy, logWarningTag and the debug and
 * verbose calls skip receivers or tags held in the matching muted map, while the error calls and
 * logWarning always log. The lambda runs only after these checks, so a suppressed message is never
 * built.
 */
package app.net

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.WeakHashMap

/**
 * Gates only logDebug, logDebugTag and logVerbose; the info, warning and error calls ignore it.
 */
private val loggingEnabled = false
/**
 * Keys are held weakly, so muting a receiver does not keep it reachable.
 */
private val mutedVerboseKeys = WeakHashMap<Any, Unit>()

private val mutedDebugKeys = WeakHashMap<Any, Unit>()

private val mutedInfoKeys = WeakHashMap<Any, Unit>()

private val mutedWarningKeys = WeakHashMap<Any, Unit>()

/**
 * When true, debug and verbose output goes to Log.i instead of Log.d or Log.v.
 */
private val logAsInfo = false

/**
 * Always sends the message to Crashlytics, and to logcat under the tag "Crashlytics" only when
 * debug logging passes.
 */
fun logToCrashlytics(message: String) {
  logDebugTag("Crashlytics") { message }
  FirebaseCrashlytics.getInstance().log(message)
}

/**
 * Anonymous classes have a blank simple name, so they take their enclosing class's tag plus the
 * enclosing method name, or "?" when there is none. The call recurses through nested anonymous
 * classes: an object created in MainActivity.onCreate gives "MainActivity:onCreate". Other blank
 * names fall back to the full binary name.
 */
private fun getLogTag(clazz: Class<*>): String = when {
  clazz.isAnonymousClass && clazz.enclosingClass != null -> "${getLogTag(clazz.enclosingClass)}:${clazz.enclosingMethod?.name ?: "?"}"
  clazz.simpleName.isNotBlank() -> clazz.simpleName
  else -> clazz.name
}

fun Any.logDebug(lazyMessage: () -> String) {
  if (!loggingEnabled) return
  if (this in mutedDebugKeys) return

  if (logAsInfo) {
    // A negative hash keeps its minus sign, so -0x1a2b3c becomes "-1a2".
    Log.i(getLogTag(this.javaClass) + "[" + this.hashCode().toString(16).take(4) + "]", lazyMessage())
  } else {
    Log.d(getLogTag(this.javaClass) + "[" + this.hashCode().toString(16).take(4) + "]", lazyMessage())
  }
}

fun logDebugTag(tag: String, lazyMessage: () -> String) {
  if (!loggingEnabled) return
  // Tags are checked against the same map as receivers, so a String key mutes by equality.
  if (tag in mutedDebugKeys) return

  if (logAsInfo) {
    Log.i(tag, lazyMessage())
  } else {
    Log.d(tag, lazyMessage())
  }
}

fun Any.logError(message: String, throwable: Throwable) {
  Log.e(getLogTag(this.javaClass) + "[" + this.hashCode().toString(16).take(4) + "]", message, throwable)
}

fun Any.logErrorLazy(lazyMessage: () -> String) {
  Log.e(getLogTag(this.javaClass) + "[" + this.hashCode().toString(16).take(4) + "]", lazyMessage())
}

fun Any.logInfo(lazyMessage: () -> String) {
  if (this in mutedInfoKeys) return

  Log.i(getLogTag(this.javaClass) + "[" + this.hashCode().toString(16).take(4) + "]", lazyMessage())
}

fun Any.logVerbose(lazyMessage: () -> String) {
  if (!loggingEnabled) return
  if (this in mutedVerboseKeys) return

  if (logAsInfo) {
    Log.i(getLogTag(this.javaClass) + "[" + this.hashCode().toString(16).take(4) + "]", lazyMessage())
  } else {
    Log.v(getLogTag(this.javaClass) + "[" + this.hashCode().toString(16).take(4) + "]", lazyMessage())
  }
}

fun Any.logWarning(message: String, throwable: Throwable) {
  Log.w(getLogTag(this.javaClass) + "[" + this.hashCode().toString(16).take(4) + "]", message, throwable)
}

fun Any.logWarningLazy(lazyMessage: () -> String) {
  if (this in mutedWarningKeys) return

  Log.w(getLogTag(this.javaClass) + "[" + this.hashCode().toString(16).take(4) + "]", lazyMessage())
}

fun logWarningTag(tag: String, throwable: Throwable, lazyMessage: () -> String) {
  if (tag in mutedWarningKeys) return

  Log.w(tag, lazyMessage(), throwable)
}

// Callers that log for another object name it first: logDebug(receiver) { ... }.
@JvmName("logDebugFor")
fun logDebug(receiver: Any, lazyMessage: () -> String) = receiver.logDebug(lazyMessage)

@JvmName("logInfoFor")
fun logInfo(receiver: Any, lazyMessage: () -> String) = receiver.logInfo(lazyMessage)

@JvmName("logErrorFor")
fun logError(receiver: Any, message: String, throwable: Throwable) = receiver.logError(message, throwable)

@JvmName("logErrorLazyFor")
fun logErrorLazy(receiver: Any, lazyMessage: () -> String) = receiver.logErrorLazy(lazyMessage)

@JvmName("logWarningFor")
fun logWarning(receiver: Any, message: String, throwable: Throwable) = receiver.logWarning(message, throwable)

@JvmName("logWarningLazyFor")
fun logWarningLazy(receiver: Any, lazyMessage: () -> String) = receiver.logWarningLazy(lazyMessage)
