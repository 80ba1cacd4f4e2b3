/*
 * Pushes a new preview value to two places: the number text in the popup's content view and the
 * editor's userPreviewMode.
 */
package com.prinovo.app.motion.activities

import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatTextView
import com.prinovo.motioz.R.id as ViewIds

@Suppress("OVERRIDE_BY_INLINE")
internal class PreviewPopupUpdater(val window: PopupWindow, val activity: EditActivity): Function1<Int, Unit> {



    inline fun applyPreviewValue(value: Int) {
        window.contentView.findViewById<AppCompatTextView>(ViewIds.textNumberPopup).text = value.toString()

        with(activity.editor) {
            // The copy keeps every other preview-mode field and assigns a new instance instead of
            // changing the old one.
            userPreviewMode = userPreviewMode.copy(previewValue = value)
        }
    }

    override inline fun invoke(p1: Int) = applyPreviewValue(p1)


}
