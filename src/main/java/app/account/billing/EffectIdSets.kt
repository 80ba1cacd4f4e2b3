package app.account.billing

import app.feature.FeatureMap

/**
 * The member-only effects: the catalogue effects that the purchase screen offers as membership
 * features (the com.prinovo.effects.* entries of [FeatureMap]).
 */
object EffectIdSets {
    @get:JvmName("ids")
    val ids: Set<String> = FeatureMap.keys.filter { it.startsWith("com.prinovo.effects.") }.toSet()

    fun getIds() = ids

    fun memberEffectIds() = ids
}
