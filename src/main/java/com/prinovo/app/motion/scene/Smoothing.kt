/*
 * Two smoothing modes, each serialized as its lowercase name.
 */
package com.prinovo.app.motion.scene

import java.util.Locale

enum class Smoothing {
    None,
    Auto;

    /**
     * Locale.ENGLISH keeps output independent of the default locale, e.g. Auto gives "auto".
     */
    fun serializeToString(): String = name.lowercase(Locale.ENGLISH)
}
