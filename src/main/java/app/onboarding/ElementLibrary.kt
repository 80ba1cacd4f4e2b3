/*
 * Holds a list of element recommendations plus a newest-recommendation timestamp value.
 */
package app.onboarding

data class ElementLibrary(val recommendations: List<Recommendation>, val newestRecommendation: Long) {
    data class Recommendation(val title: String, val thumbnail: String, val download: String, val id: String, val new: Boolean, val newTimestamp: Long)
}
