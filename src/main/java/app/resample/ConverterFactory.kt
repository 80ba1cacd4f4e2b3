package app.resample

object ConverterFactory {
    // The letters "srcm" packed four bits apart
    private const val MAGIC_MARKER = 's'.code + ('r'.code shl 4) + ('c'.code shl 8) + ('m'.code shl 12)

    /**
     * Marker stored in a converter's private data when it is set up.
     */
    fun magicMarker(): Int = MAGIC_MARKER
}
