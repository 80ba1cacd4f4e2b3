package com.prinovo.app.motion.activities.edit

import android.graphics.Bitmap
import app.image.ImageUtils

// Provides a bitmap rendered from the given ColorView.
internal class ColorViewBitmapProvider(private val view: ColorView) : () -> Bitmap {
    /**
     * Renders the view on each call, not when the provider is built.
     */
    override fun invoke(): Bitmap = ImageUtils.renderDrawable(view).bitmap
}
