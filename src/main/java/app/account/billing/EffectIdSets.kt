package app.account.billing

import app.feature.FeatureMap
import com.prinovo.app.motion.scene.visualeffect.visualEffects

/**
 * The member-only effects: the catalogue effects that the purchase screen offers as membership
 * features (the com.prinovo.effects.* entries of [FeatureMap]).
 */
object EffectIdSets {
    @get:JvmName("ids")
    val ids: Set<String> = FeatureMap.keys.filter { it.startsWith("com.prinovo.effects.") }.toSet()

    fun getIds() = ids

    fun memberEffectIds() = ids

    /** The effects kept out of a layer's committed effects: those the catalogue hides. */
    fun excludedEffectIds() = visualEffects.filter { it.internal }.map { it.id }.toSet()
}
