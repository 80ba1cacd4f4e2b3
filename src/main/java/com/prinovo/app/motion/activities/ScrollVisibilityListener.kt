package com.prinovo.app.motion.activities

import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds

/**
 * Updates the visibility of the "scroll to start" button.
 *
 * The button is shown when horizontal scrolling is not at position 0.
 * Otherwise it is hidden.
 */
class ScrollVisibilityListener(
    private val activity: EditActivity
) : View.OnScrollChangeListener {

    override fun onScrollChange(
        view: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // The callback's scroll values are ignored; only mediaList's horizontal offset decides, so
        // any nonzero offset, even 1 pixel, shows the button.
        activity.findViewById<ImageButton>(ViewIds.scrollToStartButton).visibility =
            if (activity.findViewById<RecyclerView>(ViewIds.mediaList).computeHorizontalScrollOffset() != 0) View.VISIBLE else View.GONE
    }
}
