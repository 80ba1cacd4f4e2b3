/*
 * Adapts a short iterator into a byte iterator, converting each value lazily as it is read.
 */
package app.shorts

internal class MappedByteIterator(private val source: ShortIterator, private val transform: (Short) -> Byte): ByteIterator() {
    public override operator fun hasNext(): Boolean = source.hasNext()
    public override fun nextByte(): Byte = transform(source.next())
}
