/*
 * Adapts activity.seekTo to an (Int) -> Unit callback, passing the position on unchanged.
 */
package com.prinovo.app.motion.activities

internal class SetPositionLambda(private val activity: EditActivity) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        activity.seekTo(p1)
    }
}
