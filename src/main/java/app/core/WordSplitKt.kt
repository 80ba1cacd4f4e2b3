/*
 * Splits a string into words wherever boundaries reports a break between adjacent characters,
 * drops each word matched by any ignore rule, then passes every remaining word to action along
 * with one shared TokenCursor.
 */
package app.core

fun TokenizerConfig.forEachWord(data: String, action: (TokenCursor, String) -> Unit) {
    val words = mutableListOf<String>()

    var lastBreak = 0
    for (i in data.indices) {
        val char = data[i]
        // check if we reached a break point
        val prevChar = data.getOrNull(i - 1) ?: Char.MIN_VALUE
        // The i > 0 check stops a break at index 0 from producing an empty first word.
        if (i > 0 && boundaries.isBoundary(prevChar, char)) {
            // add word
            val word = data.substring(lastBreak, i)
            if (ignoreRules.none { it.matches(word) }) {
                words.add(word)
            }
            lastBreak = i
        }
    }
    // Text after the last break becomes the final word, or the whole string if there was no break;
    // empty data yields no words.
    if (data.length > lastBreak) {
        // add last word
        val word = data.substring(lastBreak, data.length)
        if (ignoreRules.none { it.matches(word) }) {
            words.add(word)
        }
    }
    // notify visitor with words
    val cursor = TokenCursor(words)
    while (cursor.position < cursor.words.size) {
        // position is advanced before action runs, so inside action it already points at the next
        // word.
        action(cursor, cursor.words[cursor.position++])
    }
}
