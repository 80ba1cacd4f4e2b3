/*
 * Lazily builds a log message quoting the package's medThumbUrl, only when invoked.
 */
package app.project.share

import com.prinovo.app.motion.activities.projectlist.SharedProjectPackageInfo

internal class LoadThumbLogLambda(private val info: SharedProjectPackageInfo) : () -> String {
	override fun invoke() = "Load medium thumbnail : '${info.medThumbUrl}'"
}
