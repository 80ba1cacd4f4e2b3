package app.onboarding

/**
 * Hands the element library to its subscribers: the latest one at once when there is one, then
 * each one published later (the element download screen gets the library).
 */
object ElementLibraryLoader {
    private val subscribers = mutableListOf<(ElementLibrary) -> Unit>()
    private var library: ElementLibrary? = null

    fun subscribe(handler: (ElementLibrary) -> Unit) {
        subscribers += handler
        library?.let(handler)
    }

    fun unsubscribe(handler: (ElementLibrary) -> Unit) {
        subscribers -= handler
    }

    fun publish(newLibrary: ElementLibrary) {
        library = newLibrary
        subscribers.forEach { it(newLibrary) }
    }
}
