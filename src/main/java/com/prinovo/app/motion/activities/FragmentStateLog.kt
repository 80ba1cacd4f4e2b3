/*
 * Builds a one-line debug message for the fragment at a given index, naming its class and its
 * added, visible, resumed, hidden, removing, in-layout and detached flags.
 */
package com.prinovo.app.motion.activities

import androidx.fragment.app.Fragment

class FragmentStateLog(private val index: Int, private val fragment: Fragment) : () -> String {
    override fun invoke(): String {
        // The message is assembled only when invoke is called, so the flags reflect that moment
        // rather than construction time.
        return buildString {
            append("updatePreviewEditMode prefilter fragment [")
            append(index)
            append("]: ")
            append(fragment.javaClass.simpleName)
            append(" added=")
            append(fragment.isAdded)
            append(" visible=")
            append(fragment.isVisible)
            append(" resumed=")
            append(fragment.isResumed)
            append(" // hidden=")
            append(fragment.isHidden)
            append(" removing=")
            append(fragment.isRemoving)
            append(" inLayout=")
            append(fragment.isInLayout)
            append(" detached=")
            append(fragment.isDetached)
        }
    }
}
