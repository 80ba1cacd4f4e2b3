/*
 * Animatable rotation whose keyframe blending goes to slerp rather than a component-wise formula,
 * with an identity constant built through keyable.
 */
package com.prinovo.app.motion.scene

import com.prinovo.app.motion.scene.animators.Animator

data class KeyableQuaternion(override val keyed: Boolean, override val keyframes: List<Keyframe<Quaternion>>, override val animators: List<Animator<Quaternion>>) : Keyable<Quaternion> {
	override fun interp(q1: Quaternion, q2: Quaternion, p: Float): Quaternion {
		return slerp(q1, q2, p)
	}

	override fun copyWith(keyframes: List<Keyframe<Quaternion>>, keyed: Boolean, animators: List<Animator<Quaternion>>): KeyableQuaternion {
		// The copy arguments follow the constructor order, so keyed is passed first even though
		// copyWith takes keyframes first.
		return copy(keyed, keyframes, animators)
	}

	companion object {
		/**
		 * Shared default rotation, made by keyable from Quaternion.IDENTITY.
		 */
		val IDENTITY = keyable(Quaternion.IDENTITY)
	}
}
