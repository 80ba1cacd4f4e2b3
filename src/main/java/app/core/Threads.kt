/*
 * True only when called on the main Looper's thread.
 */
package app.core

import android.os.Looper

fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
