/*
 * Builds a debug message only when invoked. It reports the number of selected knots, the
 * keyed-knot count at the current time, and the fragment's active and mixed-active keyframe state,
 * both read at the moment of the call.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableVector2D

internal class EditPointsRefreshLog(private val selectedKnots: List<KeyableVector2D>, private val keyedKnotsAtCurrentTime: Int, private val editFragment: EditFragment) : () -> String {
    override fun invoke(): String = "EditPointsFragment.refresh:  selectedKnots=${selectedKnots.size} keyedKnotsAtCurrentTime=$keyedKnotsAtCurrentTime activeKeyframeAtCurrentTime=${editFragment.activeKeyframeAtCurrentTime} mixedActiveKeyframeAtCurrentTime=${editFragment.mixedActiveKeyframeAtCurrentTime}"
}
