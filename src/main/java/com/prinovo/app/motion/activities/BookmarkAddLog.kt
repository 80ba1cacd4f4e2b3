/*
 * Builds a debug message for adding a bookmark, lazily, so the current frame, bookmark count and
 * every key=value pair are only read when the logger invokes it.
 */
package com.prinovo.app.motion.activities

import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.scene.SceneBookmark

internal class BookmarkAddLog(private val t: Int, private val activity: EditActivity, private val bookmarks: Map<Int, SceneBookmark>) : Function0<String> {
    /**
     * The bookmark list is read at invoke time, so it shows the map's contents at that moment.
     */
    override fun invoke(): String = "buttonBookmark : ADD(t=$t, frame=${EditFragmentHelper.currentFrame(activity)}) bookmarks=${bookmarks.size} (${bookmarks.map { "${it.key}=${it.value}" }.joinToString(", ")})"
}
