/*
 * Builds a debug message for removing a bookmark, lazily, so the current frame, bookmark count and
 * every key=value pair are only read when the logger invokes it.
 */
package com.prinovo.app.motion.activities

import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.scene.SceneBookmark

internal class BookmarkRemoveLog(private val t: Int, private val activity: EditActivity, private val bookmarks: Map<Int, SceneBookmark>) : Function0<String> {
    /**
     * An empty map prints as "bookmarks=0 ()".
     */
    override fun invoke(): String = "buttonBookmark : REMOVE(t=$t, frame=${EditFragmentHelper.currentFrame(activity)}) bookmarks=${bookmarks.size} (${bookmarks.map { "${it.key}=${it.value}" }.joinToString(", ")})"
}
