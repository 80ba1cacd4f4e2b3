/*
 * Produces a log message that embeds the ExportResult's string form, built only when invoked.
 */
package com.prinovo.app.motion.activities

import app.save.ExportResult

@Suppress("OVERRIDE_BY_INLINE")
internal class ShareResultLogTag(val shareInfo: ExportResult): Function0<String> {




    override inline fun invoke() = "onShareResult shareInfo=$shareInfo"
}
