/*
 * Turns an Animator's lifecycle into one callback that reports whether the animation ended
 * normally (false) or was canceled (true).
 */
package com.prinovo.app.motion.activities.mediabrowser

import android.animation.Animator

private class AnimationEndCallbackListener(
    private val callback: (isCanceled: Boolean) -> Unit
) : Animator.AnimatorListener {

    override fun onAnimationEnd(animator: Animator?) {
        callback.invoke(false)
    }

    /**
     * Android follows a cancel with onAnimationEnd, so a canceled run reports true and then false.
     */
    override fun onAnimationCancel(animator: Animator?) {
        callback.invoke(true)
    }

    override fun onAnimationRepeat(animator: Animator?) {
        /* ignore repeat event */
    }

    override fun onAnimationStart(animator: Animator?) {
        /* ignore start event */
    }

}
