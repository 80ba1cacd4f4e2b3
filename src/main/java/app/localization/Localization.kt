package app.localization

import android.content.Context

/** Language codes to try for [context]: its locale's full tag, its language, then English. */
private fun languagesOf(context: Context): List<String> {
    val locale = context.resources.configuration.locales[0]
    return listOf(locale.toLanguageTag(), locale.language, "en")
}

/**
 * A text in several languages (language code -> text), picked by the locale of [context]; falls back
 * to English, then to any text there is.
 */
fun Map<String, String>.localize(context: Context): String =
    languagesOf(context).firstNotNullOfOrNull { this[it] } ?: values.firstOrNull() ?: ""

fun Map<String, String>.toLocalizedString(context: Context): String = localize(context)

fun Map<String, String>.hasLocalizedText(): Boolean = values.any { it.isNotBlank() }

/**
 * [key] looked up in a string table (language code -> key -> text) by the locale of [context], then
 * in English; a key found in neither is a hard-coded text and is returned as it is.
 */
fun Map<String, Map<String, String>>.localize(context: Context, key: String): String =
    languagesOf(context).firstNotNullOfOrNull { this[it]?.get(key) } ?: key

fun Map<String, Map<String, String>>.localized(context: Context, key: String): String = localize(context, key)

fun getLocalizedName(strings: Map<String, Map<String, String>>, context: Context, key: String): String =
    strings.localize(context, key)

fun Map<String, String>.localizedText(context: Context): String = localize(context)
