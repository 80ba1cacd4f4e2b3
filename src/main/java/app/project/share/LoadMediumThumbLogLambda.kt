/*
 * Builds, only when invoked, a log message naming the package's medium thumbnail URL.
 */
package app.project.share

import com.prinovo.app.motion.activities.projectlist.SharedProjectPackageInfo

internal class LoadMediumThumbLogLambda(private val info: SharedProjectPackageInfo) : () -> String {
	override fun invoke() = "Load medium thumbnail : '${info.medThumbUrl}'"
}
