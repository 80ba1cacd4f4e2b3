package com.prinovo.app.motion.activities

/**
 * Supplies the "onStop" log message.
 */
object StopTagProvider : () -> String {
    /**
     * Returns the same constant each call; the object holds no state.
     */
    override fun invoke(): String = "onStop"
}
