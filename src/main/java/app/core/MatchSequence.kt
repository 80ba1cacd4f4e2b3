package app.core

/**
 * A [Sequence] of the ranges of [input] that lie between the matches found by [getNextMatch],
 * scanning from [startIndex]. A positive [limit] caps the number of returned ranges.
 */
internal class MatchSequence(
        private val input: CharSequence,
        private val startIndex: Int,
        private val limit: Int,
        private val getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?
) : Sequence<IntRange> {

    override fun iterator(): Iterator<IntRange> = object : Iterator<IntRange> {
        /** The range handed out by the next call to `next()`. */
        var nextItem: IntRange? = null

        /**
         * A state value:
         * -1: `nextItem` has not been calculated yet;
         *  0: Iteration is finished;
         *  1: `nextItem` is ready to be returned.
         */
        var nextState: Int = -1

        /** Number of ranges counted against the limit so far */
        var matchCount: Int = 0

        /** Start of the next range to return */
        var rangeStart: Int = startIndex.coerceIn(0, input.length)

        /** Next index to start searching from */
        var nextSearch: Int = rangeStart

        /** Calculates next item to return once `next()` is called normally. */
        fun calcNext() {
            // A negative nextSearch marks that the final range has already been handed out.
            if (nextSearch < 0) {
                nextState = 0
                nextItem = null
            } else {
                // Ranges are counted against the limit: with limit 2 there is one split, then the
                // remainder. A search past the end means a zero-length match reached the end.
                if (limit > 0 && ++matchCount >= limit || nextSearch > input.length) {
                    nextState = 1
                    // Empty when rangeStart equals the length, so "a,b," yields "a", "b" and "".
                    nextItem = rangeStart..input.lastIndex
                    nextSearch = -1
                } else {
                    val foundMatch = getNextMatch(input, nextSearch)
                    if (foundMatch == null) {
                        nextState = 1
                        nextItem = rangeStart..input.lastIndex
                        nextSearch = -1
                    } else {
                        val (startIndex, match) = foundMatch
                        nextState = 1
                        nextItem = rangeStart until startIndex
                        rangeStart = startIndex + match
                        // A zero-length match moves the search forward one index so it cannot
                        // match the same place forever.
                        nextSearch = rangeStart + if (match == 0) 1 else 0
                    }
                }
            }
        }

        override fun next(): IntRange {
            if (nextState == -1)
                calcNext()

            if (nextState == 0)
                throw NoSuchElementException()

            // State 1 always comes with a non-null nextItem.
            val result = nextItem as IntRange
            nextItem = null
            // Reset so the following hasNext or next computes the next range.
            nextState = -1
            return result
        }

        override fun hasNext(): Boolean {
            if (nextState == -1)
                calcNext()

            return nextState == 1
        }
    }
}
