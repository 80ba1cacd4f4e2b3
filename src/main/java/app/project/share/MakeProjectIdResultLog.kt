/*
 * Builds a log message showing the Result's outcome, only when invoked.
 */
package app.project.share

class MakeProjectIdResultLog(
    private val result: Result<Any?>
) : () -> String {
    override fun invoke(): String = "Called makeAMProjectPackageId: result=$result"
}
