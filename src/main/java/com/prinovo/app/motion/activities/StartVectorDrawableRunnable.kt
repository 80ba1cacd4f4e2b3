package com.prinovo.app.motion.activities

import android.graphics.drawable.Drawable

/**
 * Throws ClassCastException unless the drawable is an AnimatedVectorDrawableCompat.
 */
internal class StartVectorDrawableRunnable(private val drawable: Drawable) : Runnable {
    override fun run() {
        (drawable as androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat).start()
    }
}
