/*
 * Holds one integer; as a data class, instances compare equal whenever their values match.
 */
package com.prinovo.app.motion.scene

data class SceneBookmark(
    val appearance: Int
)
