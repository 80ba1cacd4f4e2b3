package errors

import android.content.Context
import android.widget.Toast
import app.net.logToCrashlytics
import app.net.logWarningLazy
import com.prinovo.app.motion.error.AppError

/**
 * Minimal helper to show consistent end-user error toasts with error codes.
 * Format: "<message> (<locCode>-<code>)"
 */
fun Context.showError(error: AppError, locCode: String) {
    // The same text goes to the log, Crashlytics and the toast, so a user's reported code matches
    // the logs.
    logWarningLazy(this) { "${error.message} ($locCode-${error.code})" }
    logToCrashlytics("${error.message} ($locCode-${error.code})")
    Toast.makeText(this, "${error.message} ($locCode-${error.code})", Toast.LENGTH_LONG).show()
}
