/*
 * Carries one tutorial page: optional title, text, media id, background colour and footer.
 */
package app.onboarding

data class TutorialCommonGuideItem(val title: String?, val desc: String, val imgName: Int?, val bgColor: Int?, val bottomDesc: String?)
