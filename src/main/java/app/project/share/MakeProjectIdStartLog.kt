/*
 * Lazily yields a fixed message announcing an upcoming package-id call.
 */
package app.project.share

object MakeProjectIdStartLog : () -> String {
    override fun invoke(): String = "ABOUT TO CALL makeAMProjectPackageId"
}
