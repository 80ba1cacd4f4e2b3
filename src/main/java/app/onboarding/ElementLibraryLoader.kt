package app.onboarding

import com.google.firebase.firestore.FirebaseFirestore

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

    /** Reads the library from the back end, one element a document of "elements", and publishes it. */
    fun load() {
        FirebaseFirestore.getInstance().collection("elements").get().addOnSuccessListener { result ->
            val recommendations = result.documents.map {
                ElementLibrary.Recommendation(it.get("title") as String, it.get("thumbnail") as String, it.get("download") as String,
                    it.id, it.get("new") == true, (it.get("newTimestamp") as Number).toLong())
            }
            publish(ElementLibrary(recommendations, recommendations.maxOfOrNull { it.newTimestamp } ?: 0L))
        }
    }
}
