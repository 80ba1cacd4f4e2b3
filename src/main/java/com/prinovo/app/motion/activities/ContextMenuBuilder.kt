/*
 * Fills the edit screen's popup menu from the current scene and playhead. The retiming in/out mark
 * items appear only for nested or element scenes, and they are hidden when no retiming is active.
 * A single thumbnail item either sets or clears the thumbnail frame, depending on whether it
 * already sits at the playhead. Each click replaces sceneHolder.scene with an edited copy rather
 * than mutating it. The menu width comes from a dimension resource.
 */
package com.prinovo.app.motion.activities

import app.layers.MenuBuilder
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.hasActiveReTiming
import com.prinovo.app.motion.scene.isEditingNestedScene
import com.prinovo.motioz.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper

internal class ContextMenuBuilder(
    private val activity: EditActivity
) : (MenuBuilder) -> Unit {
    override fun invoke(receiver: MenuBuilder) {
        with(receiver) {
            if(activity.sceneHolder.isEditingNestedScene || activity.sceneHolder.rootScene.type == SceneType.ELEMENT) {
                // Setting the in mark moves it to the playhead. An out mark strictly earlier than
                // the playhead is reset to 0, e.g. out 2000 with playhead 3000 becomes 0, while an
                // out equal to the playhead is kept.
                addItem(R.string.set_retiming_in_mark) {
                    if (!activity.sceneHolder.hasActiveReTiming) {
                        hide()
                    }
                    onClick {
                        activity.sceneHolder.scene = activity.sceneHolder.scene.copy(
                                reTimingInMark = EditFragmentHelper.playheadTime(activity),
                                reTimingOutMark = if (activity.sceneHolder.scene.reTimingOutMark < EditFragmentHelper.playheadTime(activity)) {
                                    0
                                } else {
                                    activity.sceneHolder.scene.reTimingOutMark
                                }
                        )
                        FirebaseAnalytics.getInstance(activity).logEvent("retiming_mark", null)
                    }
                }
                // Mirror of the in-mark item: the out mark goes to the playhead, and an in mark
                // strictly later than it is reset to 0, e.g. in 5000 with playhead 4000 becomes 0.
                addItem(R.string.set_retiming_out_mark) {
                    if (!activity.sceneHolder.hasActiveReTiming) {
                        hide()
                    }
                    onClick {
                        activity.sceneHolder.scene = activity.sceneHolder.scene.copy(
                                reTimingInMark = if (activity.sceneHolder.scene.reTimingInMark > EditFragmentHelper.playheadTime(activity)) {
                                    0
                                } else {
                                    activity.sceneHolder.scene.reTimingInMark
                                },
                                reTimingOutMark = EditFragmentHelper.playheadTime(activity)
                        )
                        FirebaseAnalytics.getInstance(activity).logEvent("retiming_mark", null)
                    }
                }
            }
            // Exact equality with the playhead picks the item. If the thumbnail is already at this
            // frame the menu offers clearing it, stored as -1; otherwise it offers setting it
            // here.
            if (activity.sceneHolder.scene.thumbnailTime == EditFragmentHelper.playheadTime(activity)) {
                addItem(R.string.clear_thumbnail_frame) {
                    onClick {
                        activity.sceneHolder.scene = activity.sceneHolder.scene.copy(
                                thumbnailTime = -1)
                    }
                }
            } else
            {
                addItem(R.string.set_thumbnail_frame) {
                    onClick {
                        activity.sceneHolder.scene = activity.sceneHolder.scene.copy(
                                thumbnailTime = EditFragmentHelper.playheadTime(activity))
                    }
                }
            }
            setWidth(activity.resources.getDimensionPixelSize(R.dimen.popupMenuWidth))
        }
    }

}
