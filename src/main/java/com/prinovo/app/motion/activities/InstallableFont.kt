/*
 * Describes one candidate font; its data-class equality decides selection-set membership.
 */
package com.prinovo.app.motion.activities

internal data class InstallableFont(val id: Long, val path: String?, val displayName: String?, val mime: String?, val typefaceName: String?)
