package app.shorts

/** Iterates over fixed-size chunks of shorts. */
interface ChunkIterator : Iterator<ShortArray>
