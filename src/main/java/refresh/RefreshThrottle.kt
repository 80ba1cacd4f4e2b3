package refresh

/**
 * The account screen's refresh: when it was last chosen (System.nanoTime) and how often since the
 * count was last reset. MyAccountActivity applies the limits.
 */
object RefreshThrottle {
    var lastRefreshNanos = 0L
    var refreshCount = 0
}
