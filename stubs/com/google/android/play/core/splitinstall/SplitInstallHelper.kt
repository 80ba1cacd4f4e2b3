// Stand-in for Play Core's SplitInstallHelper (no served package on Maven Central): loads a native
// library by name, which throws UnsatisfiedLinkError when no such library is installed.
package com.google.android.play.core.splitinstall

import android.content.Context

object SplitInstallHelper {
    @JvmStatic
    fun loadLibrary(context: Context, libraryName: String) {
        System.loadLibrary(libraryName)
    }
}
