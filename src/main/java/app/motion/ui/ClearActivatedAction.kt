/*
 * Clears a view's activated flag; FontListAdapter passes it to forEachChild when a row is clicked.
 */
package app.motion.ui

import android.view.View

object ClearActivatedAction : (View) -> Unit {
    override fun invoke(view: View) {
        view.isActivated = false
    }
}
