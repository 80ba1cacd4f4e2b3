package app.shorts

// Yields the largest value of each chunk.
internal class FlattenedShortIterator(private val chunks: ChunkIterator): ShortIterator() {
    override public operator fun hasNext(): Boolean = chunks.hasNext()

    /**
     * Each chunk is reduced to its max before its buffer is refilled.
     */
    override public fun nextShort(): Short = chunks.next().max()
}
