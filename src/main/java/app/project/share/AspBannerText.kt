/*
 * Produces a constant banner string through a zero-argument function interface.
 */
package app.project.share

object AspBannerText : () -> String {
    override fun invoke(): String = "ASP - - - - - - - - - -- - - "
}
