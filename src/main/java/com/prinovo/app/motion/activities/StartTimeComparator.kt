package com.prinovo.app.motion.activities

import com.prinovo.app.motion.scene.SceneElement

/**
 * Compares [SceneElement]s by their start times so a list sorted by this comparator would have the
 * elements with the earliest start times at the beginning of the list.
 */
class StartTimeComparator : Comparator<SceneElement> {
    /**
     * Equal start times compare as 0, so their relative order depends on the sort's stability.
     */
    override fun compare(o1: SceneElement, o2: SceneElement) =
            o1.startTime.compareTo(o2.startTime)
}
