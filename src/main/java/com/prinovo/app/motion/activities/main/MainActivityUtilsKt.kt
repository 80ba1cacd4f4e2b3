package com.prinovo.app.motion.activities.main

import android.os.Build

import app.onboarding.ProjectListView

var visibleFlag = false

/** Set when the application records a newly installed version: the home screen shows its new features once. */
var pendingFlag = false

// helper: safely get ProjectListView from a tab if it's currently created
internal fun FragmentTab.currentFragmentOf(): ProjectListView? = fragment as? ProjectListView

val debugFlag = false

fun isChromeOs(): Boolean {
    val HW: String? = Build.DEVICE
    // The whole device name must match, either ending in "_cheets" or starting with "cheets_".
    return if (HW != null && HW.matches(Regex(".+_cheets|cheets_.+"))) true
    else {
        false
    }
}
