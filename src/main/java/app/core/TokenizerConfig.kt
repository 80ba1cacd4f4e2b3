package app.core

/** How [forEachWord] splits text: where words break, and which words it drops. */
class TokenizerConfig(val boundaries: WordBoundaries, val ignoreRules: List<Regex> = emptyList())

fun interface WordBoundaries {
    /** True when a new word starts at [next], the character following [prev]. */
    fun isBoundary(prev: Char, next: Char): Boolean
}
