/*
 * Function object that sets the given view's activated flag to false.
 */
package app.motion.ui

import android.view.View

object ResetActivatedAction : (View) -> Unit
{
    override fun invoke(it:View)
    {
        it.isActivated = false
    }
}
