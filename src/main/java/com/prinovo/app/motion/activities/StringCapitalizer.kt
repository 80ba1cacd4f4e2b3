package com.prinovo.app.motion.activities

import java.util.Locale

/** Capitalize the first character of a string. Defaults to [Locale.ENGLISH]
 * but can be handed any other [Locale] to change case.
 * */
private fun String.capitalizeFirst(locale: Locale = Locale.ENGLISH): String {
    // An empty string returns empty. Uppercasing one character can produce several, for example
    // "ß" becomes "SS".
    return (this.firstOrNull()?.toString()?.uppercase(locale) ?: "") + this.drop(1)
}
