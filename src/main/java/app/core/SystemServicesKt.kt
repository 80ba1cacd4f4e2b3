/*
 * Looks up the ActivityManager from AppHolder's app on every read.
 */
package app.core

import android.app.ActivityManager
import android.content.Context
import app.ads.AppHolder

val activityManager: ActivityManager
    get() = AppHolder.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
