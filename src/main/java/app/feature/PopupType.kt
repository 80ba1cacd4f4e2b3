package app.feature

/** Which purchase prompt to show; the letters name the prompt texts, none shows no prompt. */
enum class PopupType { none, a, b, c, d, e, f }
