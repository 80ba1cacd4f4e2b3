package com.prinovo.app.motion.activities

import androidx.fragment.app.Fragment

/**
 * Filters [Fragment]s to keep only those that are currently on screen
 * (active and not in the process of removal).
 */
object ActiveFragmentFilter : (Fragment) -> Boolean {
    /**
     * A fragment being removed can still be added, hence the isRemoving check.
     */
    override fun invoke(fragment: Fragment): Boolean = fragment.isAdded && !fragment.isRemoving
}
