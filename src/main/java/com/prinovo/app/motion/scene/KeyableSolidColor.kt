/*
 * A colour keyable whose copyWith is a plain data-class copy and whose interp blends two colours
 * component by component.
 */
package com.prinovo.app.motion.scene

import com.prinovo.app.motion.scene.animators.Animator

data class KeyableSolidColor(override val keyed: Boolean, override val keyframes: List<Keyframe<SolidColor>>, override val animators: List<Animator<SolidColor>>) : Keyable<SolidColor> {
    override fun copyWith(
        keyframes: List<Keyframe<SolidColor>>,
        keyed: Boolean,
        animators: List<Animator<SolidColor>>
    ): KeyableSolidColor {
        return this.copy(keyed = keyed, keyframes = keyframes, animators = animators)
    }

    override fun interp(v1: SolidColor, v2: SolidColor, p: Float): SolidColor {
        // This is a linear blend: p = 0 gives v1, p = 1 gives v2, and p = 0.5 gives the midpoint.
        return v1 + (v2 - v1) * p
    }

    companion object {
        val WHITE = keyable(SolidColor.WHITE)
        val BLACK = keyable(SolidColor.BLACK)
        val GRAY = keyable(SolidColor.GRAY)
    }

}
