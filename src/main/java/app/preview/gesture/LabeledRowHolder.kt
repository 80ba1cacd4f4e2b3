/*
 * Styles one row of a titled list by where it sits: the first row, the last row, or a middle row.
 * Each style sets which of the two icons is visible and which background the container uses. A
 * click reports the row's index counted from the end of the list rather than from the start.
 */
package app.preview.gesture

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds
import com.prinovo.motioz.R

class LabeledRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(title: String, position: Int, count: Int, onClick: (Int) -> Unit) {
        // Position 0 is checked before count - 1, so a list with one row gets the first-row
        // styling.
        if (position == 0) {
            itemView.findViewById<AppCompatImageView>(ViewIds.rowIcon).visibility = View.GONE
            itemView.findViewById<AppCompatImageView>(ViewIds.firstRowIcon).visibility = View.VISIBLE
            itemView.findViewById<LinearLayout>(ViewIds.rowContainer).background =
                itemView.resources.getDrawable(R.drawable.round_rect5dp_nor_s10_pre_s9_act_s9,
                    itemView.context.theme
                )
        } else if (position == count - 1) {
            itemView.findViewById<AppCompatImageView>(ViewIds.rowIcon).visibility = View.VISIBLE
            itemView.findViewById<AppCompatImageView>(ViewIds.firstRowIcon).visibility = View.GONE
            itemView.findViewById<LinearLayout>(ViewIds.rowContainer).background = null
        } else {
            itemView.findViewById<AppCompatImageView>(ViewIds.rowIcon).visibility = View.VISIBLE
            itemView.findViewById<AppCompatImageView>(ViewIds.firstRowIcon).visibility = View.GONE
            itemView.findViewById<LinearLayout>(ViewIds.rowContainer).background =
                itemView.resources.getDrawable(R.drawable.round_rect5dp_nor_s9_pre_s9,
                    itemView.context.theme
                )

        }
        itemView.findViewById<AppCompatTextView>(ViewIds.rowTitle).text = title
        // A new listener replaces the old one on each bind, so a recycled row reports its current
        // position.
        itemView.findViewById<LinearLayout>(ViewIds.rowContainer).setOnClickListener(
            RowClickListener(onClick, count, position)
        )
    }

    private class RowClickListener(
        private val callback: (Int) -> Unit,
        private val count: Int,
        private val index: Int
    ): View.OnClickListener {
        /**
         * Reverses the index. With count 5, position 0 reports 4 and position 4 reports 0.
         */
        override fun onClick(v: View?) {
            callback(count - index - 1)
        }
    }

}
