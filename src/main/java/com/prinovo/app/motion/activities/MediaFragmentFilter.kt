package com.prinovo.app.motion.activities

import app.features.MediaDetailFragment as MediaPreviewFragment

/**
 * Filters objects to keep only [MediaPreviewFragment] instances.
 *
 * Returns true if the object is a [MediaPreviewFragment].
 */
object MediaFragmentFilter : (Any?) -> Boolean {
    /**
     * Null gives false, since `is` never matches null.
     */
    override fun invoke(obj: Any?) = obj is MediaPreviewFragment
}
