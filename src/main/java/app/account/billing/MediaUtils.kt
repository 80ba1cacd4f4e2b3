/*
 * Holds one shared purchase state, pushes each change to weakly held observers, and formats the
 * state's first error as a code-prefixed message. Observer registration and removal are checked to
 * run on the main thread, and updateState switches to Dispatchers.Main, so the list and state are
 * touched only there.
 */
package app.account.billing

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.core.isMainThread
import app.net.isNetworkConnected
import app.net.logDebug
import com.prinovo.app.motion.error.AppError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

private val mainHandlerLazy = lazy { Handler(Looper.getMainLooper()) }

// Observers are held weakly; cleared references are pruned on registration.
private val observers: MutableList<WeakReference<BillingObserver>> =
    mutableListOf()

/**
 * Only the first error is used: online, a BillingClientError with domain D and code 3 gives "D-E3:
 * message", and a null code drops the "-E3" part.
 */
fun PurchaseState.formatError(context: Context): String {
    val error = errors.firstOrNull()

    return if (isNetworkConnected(context)) {
        when {
            error is BillingClientError -> error.domain + (error.code?.let { "-E${it}" }
                ?: "") + ": " + error.message
            error != null -> AppError.IAPException.code + ": " + error.message
            else -> AppError.Unknown.let { it.code + ": " + it.message }
        }
    } else {
        when {
            // Offline, the NoNetwork code comes first, followed by the billing domain and code.
            error is BillingClientError -> AppError.NoNetwork.let {
                it.code + "-" + error.domain + (error.code?.let { "-E${it}" }
                    ?: "") + ": " + it.message
            }
            error != null -> AppError.IAPException.code + ": " + AppError.NoNetwork.message + " / " + error.message
            else -> AppError.NoNetwork.let { it.code + "-" + AppError.Unknown.code + ": " + it.message }
        }
    }
}

var state: PurchaseState = PurchaseState()
    private set(value) {
        field = value
    }

private val mainHandler: Handler
    get() = mainHandlerLazy.value

fun addObserver(observer: BillingObserver) {
    check(isMainThread())
    observers.add(WeakReference(observer))
    observers.removeAll { it.get() == null }

    // Posting delivers the current state after addObserver returns, not during the call.
    mainHandler.post {
        observer.onPurchaseStateChanged(state)
    }
}

fun removeObserver(observer: BillingObserver) {
    check(isMainThread())
    observers.removeAll {
        val current = it.get()
        current == null || current == observer
    }
}

suspend fun updateState(newState: PurchaseState) {
    withContext(Dispatchers.Main) {
        // Equal states cause no log and no callbacks.
        if (state != newState) {
            logDebug { "IAP: Update purchase state: $newState" }
            state = newState
            observers.forEach { it.get()?.onPurchaseStateChanged(newState) }
        }
    }
}
