package app.preview.gesture

import com.prinovo.app.motion.scene.visualeffect.EffectType
import com.prinovo.motioz.R

/** The categories of the effect catalogue, one per kind of effect, in the order they are offered. */
object EffectCategories {
    private val all = EffectType.values().map { type ->
        EffectCategory(type.ordinal, { effect, _ -> effect.type == type }, when (type) {
            EffectType.GENERAL -> R.string.effect_category_general
            EffectType.DRAWING -> R.string.effect_category_drawing
            EffectType.TEXT -> R.string.effect_category_text
        })
    }

    fun getAll(): List<EffectCategory> = all
}
