package com.prinovo.app.motion.activities

import java.util.Locale

/**
 * Human-friendly bits-per-second formatter.
 * @param compact when true, always show one decimal (e.g., 2.0mbps);
 *                when false, drop the ".0" if there is no fractional part (e.g., 2mbps).
 */
fun formatBitRate(bps: Long, compact: Boolean): String {
    return when {
        // Thresholds are powers of 1024, even with the "k", "m" and "g" suffixes; values below
        // 1024, including negatives, print unscaled.
        bps < 1024L        -> "${bps}bps"
        bps < 1024L*1024L  -> formatScaled(bps, 1024L, "kbps", compact)
        bps < 1024L* 1024* 1024 -> formatScaled(bps, 1024L * 1024L, "mbps", compact)
        else               -> formatScaled(bps, 1024L * 1024 * 1024, "gbps", compact)
    }
}

/**
 * Human-friendly byte size formatter.
 * @param compact when true, always show one decimal (e.g., 2.0kb);
 *                when false, drop the ".0" if there is no fractional part (e.g., 2kb).
 */
fun formatByteSize(bytes: Long, compact: Boolean = false): String {
    return when {
        bytes < 1024L        -> "${bytes}b"
        bytes < 1024L*1024L  -> formatScaled(bytes, 1024L, "KB", compact)
        bytes < 1024L* 1024* 1024 -> formatScaled(bytes, 1024L * 1024L, "MB", compact)
        else               -> formatScaled(bytes, 1024L * 1024 * 1024, "GB", compact)
    }
}

private fun formatScaled(value: Long, scale: Long, suffix: String, compact: Boolean): String {
    val whole = value / scale
    // Integer division truncates rather than rounds. For 1536 at scale 1024, whole is 1 and frac
    // is 5, giving "1.5". For 1100, frac is 0, giving "1" or, when compact, "1.0".
    val frac = ((value - whole*scale) * 10L) / scale // one decimal precision
    val numeric = if (frac > 0 || compact) "$whole.${frac}" else "$whole"
    return "${numeric}${suffix}"
}

/** Capitalize the first character of a string. Defaults to [Locale.ENGLISH]
 * but can be handed any other [Locale] to change case.
 * */
private fun String.capitalizeFirst(locale: Locale = Locale.ENGLISH): String {
    // An empty string returns empty; only the first character changes case.
    return (this.firstOrNull()?.toString()?.uppercase(locale) ?: "") + this.drop(1)
}
