/*
 * Animatable double value: interp blends two keyframe values linearly, and copyWith rebuilds it
 * through the data class copy.
 */
package com.prinovo.app.motion.scene

import com.prinovo.app.motion.scene.animators.Animator

data class KeyableDouble(override val keyed: Boolean, override val keyframes: List<Keyframe<Double>>, override val animators: List<Animator<Double>>) : Keyable<Double> {
	override fun interp(v1: Double, v2: Double, p: Float): Double {
		// At p 0.5, values 2.0 and 4.0 give 3.0.
		return v1 + (v2 - v1) * p
	}

	override fun copyWith(keyframes: List<Keyframe<Double>>, keyed: Boolean, animators: List<Animator<Double>>): KeyableDouble {
		// The copy arguments are positional, so they follow the constructor order keyed,
		// keyframes, animators, not copyWith's own order.
		return copy(keyed, keyframes, animators)
	}
}
