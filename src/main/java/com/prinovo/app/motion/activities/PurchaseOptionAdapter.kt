/*
 * Shows purchase options as RecyclerView rows, one per option, each inflated from
 * purchase_option_ver2. When the adapter is built, it picks the option with the highest purchase
 * priority and starts with that row selected. Binding shows or hides the label, text, discount
 * badge and original-price group, depending on whether each field is blank or null, and swaps the
 * row border. Tapping a row moves the activated state to that row, stores its position and passes
 * the option to onItemSelected.
 */
package com.prinovo.app.motion.activities

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.prinovo.motioz.R.id as ViewIds
import app.core.forEachChild
import app.core.inflateLayout
import com.prinovo.motioz.R

class PurchaseOptionAdapter(
    val options: List<PurchaseOption>,
    val onItemSelected: ((PurchaseOption) -> Unit)?
) :
    RecyclerView.Adapter<PurchaseOptionAdapter.PurchaseOptionViewHolder>() {

    inner class PurchaseOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(option: PurchaseOption, position: Int) {
            // Activation is set from selectedPosition on every bind, so recycled or re-bound rows
            // always show the current selection.
            itemView.isActivated = selectedPosition == position
            itemView.findViewById<TextView>(ViewIds.purchaseLabel).apply {
                // A blank label uses GONE so the row collapses the empty space.
                visibility = if (option.labelText.isBlank()) View.GONE else View.VISIBLE
                text = option.labelText
            }
            itemView.findViewById<TextView>(ViewIds.purchaseText).apply {
                visibility = if (option.text.isBlank()) View.GONE else View.VISIBLE
                text = option.text
            }
            if (option.discountRate != null) {
                itemView.findViewById<TextView>(ViewIds.discountRate).apply {
                    visibility = View.VISIBLE
                    text = option.discountRate
                }
                itemView.findViewById<ConstraintLayout>(ViewIds.purchaseOptionBody)
                    .background = itemView.resources.getDrawable(
                    R.drawable.purchase_option_bg_with_border,
                    itemView.context.theme
                )
            } else {
                itemView.findViewById<TextView>(ViewIds.discountRate).apply {
                    // INVISIBLE, unlike the GONE used elsewhere, keeps the badge's space so rows
                    // without a discount keep the same layout.
                    visibility = View.INVISIBLE
                }
                itemView.findViewById<ConstraintLayout>(ViewIds.purchaseOptionBody)
                    .background = itemView.resources.getDrawable(
                    R.drawable.round_rect6dp_w1_a10,
                    itemView.context.theme
                )
            }
            if (option.originText != null) {
                itemView.findViewById<TextView>(ViewIds.originPrice).text = option.originText
                itemView.findViewById<TextView>(ViewIds.originPrice).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(ViewIds.originArrow).visibility = View.VISIBLE
                val arrow_wh = itemView.resources.getDrawable(
                    R.drawable.ic_iap_arrow_wh, itemView.context.theme)
                // Auto-mirroring flips the arrow in right-to-left layouts.
                arrow_wh.isAutoMirrored = true
                itemView.findViewById<ImageView>(ViewIds.originArrow).setImageDrawable(arrow_wh)
                itemView.findViewById<View>(ViewIds.originLine).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(ViewIds.originPrice).visibility = View.GONE
                itemView.findViewById<ImageView>(ViewIds.originArrow).visibility = View.GONE
                itemView.findViewById<View>(ViewIds.originLine).visibility = View.GONE
            }
            listOf(itemView).forEach {
                it.setOnClickListener {
                    // Deselect every sibling row before marking this one as selected
                    (itemView.parent as ViewGroup).forEachChild { it.isActivated = false }
                    itemView.isActivated = true
                    // Rows scrolled off screen are not reached by the sibling loop above, so the
                    // stored position is what sets their state when they are bound again.
                    selectedPosition = position
                    // The selection still updates when no callback was given.
                    onItemSelected?.invoke(option)
                }
            }
        }
    }
    // Option whose purchase has the highest default priority; the first one wins on ties
    private val bestOption = options.firstOrNull()?.let {
        // An option without a purchase counts as priority 0, and only a strictly higher priority
        // replaces the current pick. For example, priorities 1, 3, 3 select the option at index 1.
        var bestPriority = it.availablePurchase?.defaultPriority ?: 0
        var option = it
        options.drop(1).forEach { o ->
            val priority = o.availablePurchase?.defaultPriority ?: 0
            if (priority > bestPriority) {
                option = o
                bestPriority = priority
            }
        }
        option
    }
    /**
     * This must follow bestOption, because property initializers run in declaration order. For an
     * empty list, bestOption is null, indexOf returns -1, and that is coerced to 0.
     */
    var selectedPosition = options.indexOf(bestOption).coerceAtLeast(0)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseOptionViewHolder {
        return PurchaseOptionViewHolder(parent.inflateLayout(R.layout.purchase_option_ver2, false))
    }

    override fun onBindViewHolder(holder: PurchaseOptionViewHolder, position: Int) {
        holder.bind(options[position], position)
    }

    override fun getItemCount(): Int = options.size
}
