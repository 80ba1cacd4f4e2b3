/*
 * Holds one font that can be imported: its id, content Uri, and optional display name and MIME
 * type.
 */
package com.prinovo.app.motion.activities

import android.net.Uri

private data class ImportableFont(
    val id: Long,
    val uri: Uri,
    val displayName: String?,
    val mime: String?
)
