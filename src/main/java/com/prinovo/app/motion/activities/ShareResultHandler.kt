/*
 * Forwards each ExportResult to the activity's onShareResult; ImageShareExporter passes an
 * instance as its export completion callback.
 */
package com.prinovo.app.motion.activities

import app.save.ExportResult

@Suppress("OVERRIDE_BY_INLINE")
internal class ShareResultHandler(val receiver: EditActivity): Function1<ExportResult, Unit> {




    override inline fun invoke(p1: ExportResult): Unit = receiver.onShareResult(p1)
}
