/*
 * Builds a debug message showing the old and new surfaces, either of which may be null.
 */
package com.prinovo.app.motion.scene

import android.view.Surface

internal class SurfaceChangeLog(val oldSurface: Surface?, val newSurface: Surface?) : Function0<String> {
    override fun invoke(): String {
        return "surfaceChange: $oldSurface -> $newSurface"
    }
}
