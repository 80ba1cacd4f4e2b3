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
    val titleThumbRes: Int? = null
)
