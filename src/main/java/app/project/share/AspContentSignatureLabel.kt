/*
 * Formats the stored content signature into a labelled string whenever invoked.
 */
package app.project.share

class AspContentSignatureLabel(
    private val contentSignature: String
) : () -> String {
    override fun invoke(): String = "ASP packageContentSig: $contentSignature"
}
