/*
 * Sorts visual effects from highest to lowest affinityFor against the given set, because the
 * arguments are compared in swapped order. For example, affinities 3 and 1 put the 3 first, and a
 * null effect throws.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.app.motion.scene.visualeffect.affinityFor
import java.util.Comparator
import kotlin.comparisons.compareValues

class VisualEffectAffinityComparator(val set: Set<Int>) : Comparator<VisualEffect> {
    override fun compare(o1: VisualEffect?, o2: VisualEffect?): Int {
        return compareValues(affinityFor(o2!!, set), affinityFor(o1!!, set))
    }
}
