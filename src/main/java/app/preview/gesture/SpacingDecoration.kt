package app.preview.gesture

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The same extra space, in pixels, around every item of a list. */
class SpacingDecoration(private val left: Int, private val right: Int, private val top: Int, private val bottom: Int) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(left, top, right, bottom)
    }
}
