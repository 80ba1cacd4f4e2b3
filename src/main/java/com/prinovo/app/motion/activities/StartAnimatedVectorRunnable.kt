/*
 * Starts the drawable's animation when run; the drawable must be a platform
 * AnimatedVectorDrawable, or the cast throws ClassCastException.
 */
package com.prinovo.app.motion.activities

import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable

internal class StartAnimatedVectorRunnable(val drawable: Drawable) : Runnable {
    override fun run() {
        (drawable as AnimatedVectorDrawable).start()
    }
}
