/*
 * Shows a list of PurchaseOption items as RecyclerView rows. Each row has the option's text and
 * label, watermark-removal icons, and an optional struck-through origin text with an arrow. The
 * adapter keeps selectedPosition. bind reads it to set each row's activated state, and a row click
 * updates it before clearing its siblings and calling onOptionSelected.
 */
package com.prinovo.app.motion.activities

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds
import app.core.forEachChild
import app.core.inflateLayout
import app.features.sumWatermarkRemovals
import com.prinovo.motioz.R

internal class OptionListAdapter(
    val options: List<PurchaseOption>,
    val onOptionSelected: (option: PurchaseOption)->Unit,
    ): RecyclerView.Adapter<OptionListAdapter.OptionViewHolder>() {

    /**
     * Index of the chosen row, or NO_POSITION until a row is clicked. bind compares each position
     * against it, so the highlight stays correct when views are recycled.
     */
    var selectedPosition = RecyclerView.NO_POSITION

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.bind(options[position], position)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        return OptionViewHolder(parent.inflateLayout(R.layout.acticket_purchase_option))
    }
    override fun getItemCount() = options.size

    inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(option: PurchaseOption, position: Int) {
            val itemView = this.itemView
            itemView.isActivated = selectedPosition == position
            itemView.findViewById<TextView>(ViewIds.main_text).text = option.text
            itemView.findViewById<TextView>(ViewIds.label_text).text = option.labelText
            val watermarkRemovals = option.tickets.sumWatermarkRemovals()
            // Hide watermark removal icons, show just the correct icons
            val removalViews = listOf(
                itemView.findViewById<ImageView>(ViewIds.removal_icon_1),
                itemView.findViewById<Space>(ViewIds.removal_space_1),
                itemView.findViewById<ImageView>(ViewIds.removal_icon_2),
                itemView.findViewById<Space>(ViewIds.removal_space_2),
                itemView.findViewById<ImageView>(ViewIds.removal_icon_3),
                itemView.findViewById<Space>(ViewIds.removal_space_3),
                itemView.findViewById<ImageView>(ViewIds.removal_icon_4),
                itemView.findViewById<Space>(ViewIds.removal_space_4),
                itemView.findViewById<ImageView>(ViewIds.removal_icon_5),
            )
            // All nine views are hidden first because a recycled row keeps the visibility set by
            // an earlier bind.
            removalViews.forEach { it.visibility = View.GONE }
            // Icons and spaces alternate, so n removals up to 5 need 2n-1 views: 3 gives 5 (icon,
            // space, icon, space, icon). Above 5, only the first icon is shown and the count moves
            // to the text. A count of 0 gives -1, so the loop shows nothing.
            val visibleCount = // Only show up to 5 watermark removal icons
                if (watermarkRemovals > 5) 1
                else (watermarkRemovals - 1) + watermarkRemovals
            for (i in 0 until visibleCount)
                removalViews[i].visibility = View.VISIBLE
            // The "x n" text appears for every count except 1, 3 and 5. For example, 2 shows three
            // views plus "x 2", and 7 shows one icon plus "x 7". Visibility is set in both
            // branches so a recycled row is reset.
            if (watermarkRemovals != 1 && watermarkRemovals != 3 && watermarkRemovals != 5) {
                itemView.findViewById<TextView>(ViewIds.removals_text).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.removals_text).text = "x $watermarkRemovals"
            }
            else itemView.findViewById<TextView>(ViewIds.removals_text).visibility = View.GONE



            // A non-null originText shows the strikethrough text, the arrow and the original label
            // together, and null hides all three.
            if (option.originText != null) {
                itemView.findViewById<TextView>(ViewIds.strikethrough_text).text = option.originText
                itemView.findViewById<TextView>(ViewIds.strikethrough_text).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(ViewIds.strikethrough_arrow).run {
                    visibility = View.VISIBLE
                    val d = itemView.resources.getDrawable(
                        R.drawable.ic_iap_arrow,
                        itemView.context.theme
                    )
                    // Auto-mirroring flips the arrow drawable in right-to-left layouts.
                    d.setAutoMirrored(true)
                    setImageDrawable(d)
                }
                itemView.findViewById<View>(ViewIds.original_label).visibility = View.VISIBLE
            }
            else {
                itemView.findViewById<TextView>(ViewIds.strikethrough_text).visibility = View.GONE
                itemView.findViewById<ImageView>(ViewIds.strikethrough_arrow).visibility = View.GONE
                itemView.findViewById<View>(ViewIds.original_label).visibility = View.GONE
            }
            // A click marks only this row as activated among the parent's children, records its
            // position so later binds agree, then reports the option.
            listOf(itemView).forEach { contentView ->
                contentView.setOnClickListener {
                    val parent = contentView.parent as ViewGroup
                    // Clearing every sibling directly updates the rows already on screen without
                    // waiting for a rebind.
                    parent.forEachChild { it.isActivated = false }
                    contentView.isActivated = true
                    selectedPosition = position
                    onOptionSelected(option)
                }
            }
        }
    }
}
