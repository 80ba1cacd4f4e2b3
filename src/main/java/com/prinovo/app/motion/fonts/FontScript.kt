package com.prinovo.app.motion.fonts

/** A writing system a font can cover, known by one letter of it. */
@Suppress("EnumEntryName")
enum class FontScript(val sample: String) {
    latin("A"),
    korean("\uC740"),
    japanese("\u3042"),
    arabic("\u0627"),
    devanagari("\u0915"),
    hebrew("\u05D0"),
}
