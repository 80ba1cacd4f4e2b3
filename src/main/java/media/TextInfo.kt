/*
 * Pairs a MIME type and language with a flag read through isSupported().
 */
package media

data class TextInfo(
    private val supported: Boolean,
    val mimeType: String,
    val language: String
) {
    fun isSupported(): Boolean {
        return supported
    }
}
