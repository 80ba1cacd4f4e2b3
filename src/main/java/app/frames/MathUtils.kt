/*
 * Rounds an int up to a power of two and wraps a lambda in a Runnable that receives itself.
 */
package app.frames

internal fun nextPowerOfTwo(i: Int): Int {
    // Subtracting 1 first keeps exact powers unchanged: 8 gives 8, while 5 becomes 4, spreads to
    // 7, and returns 8.
    var i2 = i - 1
    i2 = i2 or (i2 shr 1)
    i2 = i2 or (i2 shr 2)
    i2 = i2 or (i2 shr 4)
    i2 = i2 or (i2 shr 8)
    return 1 + (i2 or (i2 shr 16))
}

internal inline fun createRunnable(crossinline body : (Runnable, Runnable) -> Unit) = object : Runnable {
    override fun run() {
        // The Runnable passes itself as both arguments, so the body can refer to the Runnable that
        // is running it.
        body(this, this)
    }
}
