package app.core

/** The words of a text, and the index of the next one to visit. */
class TokenCursor(val words: List<String>) {
    var position = 0
}
