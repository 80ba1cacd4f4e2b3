/*
 * A data class pairing an id and label with a nullable preset code, compared by value.
 */
package app.effects.ui

data class EffectSimpleData(
    val id: String,
    val label: String,
    val presetCode: String?
)
