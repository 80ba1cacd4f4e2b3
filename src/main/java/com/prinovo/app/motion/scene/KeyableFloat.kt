/*
 * Animatable float value that blends linearly between keyframes and offers shared zero and one
 * constants built by keyable.
 */
package com.prinovo.app.motion.scene

import com.prinovo.app.motion.scene.animators.Animator

data class KeyableFloat(override val keyed: Boolean, override val keyframes: List<Keyframe<Float>>, override val animators: List<Animator<Float>>) : Keyable<Float> {
	override fun interp(v1: Float, v2: Float, p: Float): Float {
		// p is not clamped here, so values 0 and 10 at p 1.5 give 15.
		return v1 + (v2 - v1) * p
	}

	override fun copyWith(keyframes: List<Keyframe<Float>>, keyed: Boolean, animators: List<Animator<Float>>): KeyableFloat {
		// The arguments are passed by position in the constructor's order, with keyed first.
		return copy(keyed, keyframes, animators)
	}

	companion object {
		val ZERO = keyable(0f)
		val ONE = keyable(1f)
	}
}
