package sample.media

/** URI schemes of media sources. */
enum class MediaSchemes(private val scheme: String) {
    content("content");

    fun scheme() = scheme
}
