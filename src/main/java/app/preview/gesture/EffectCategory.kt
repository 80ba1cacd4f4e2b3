package app.preview.gesture

import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.visualeffect.VisualEffect

/**
 * Predicate receives a null element when no element applies.
 */
data class EffectCategory(
    val id: Int,
    val predicate: (VisualEffect, SceneElement?) -> Boolean,
    val titleRes: Int,
    val titleThumbRes: Int? = null,
    /** A category of the browser itself (all, recent ...) rather than a kind of effect. */
    val builtIn: Boolean = false
)
