package app.onboarding

/** A tip row: its image and its title and description per language code. */
data class BenefitItem(val imageUrl: String, val title: Map<String, String>, val description: Map<String, String>)
