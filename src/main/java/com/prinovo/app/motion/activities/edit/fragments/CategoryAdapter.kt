/*
 * Shows one row per BlendCategory value, each with a header and a nested horizontal
 * BlendModeAdapter list holding that category's catalog entries. At most one category is expanded
 * at a time, tracked by expandedCategory together with the holder currently showing it. Normal
 * never expands; tapping its header selects NORMAL directly. A pick from any nested list goes into
 * blendingMode, which rebinds every row so the indicator and selected label follow it, then goes
 * out through onItemSelected.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds
import app.core.inflateLayout
import com.prinovo.app.motion.scene.BlendingMode
import com.prinovo.motioz.R

internal class CategoryAdapter(
    initialBlenidngMode: BlendingMode,
    val onCategoryExpanded: (BlendCategory, Int) -> Unit,
    val onItemSelected: (BlendingMode) -> Unit
): RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    var blendingMode: BlendingMode = initialBlenidngMode
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }
    /**
     * The adapter starts expanded on the initial mode's category, or on nothing if that mode has
     * no catalog entry.
     */
    var expandedCategory = BlendModeCatalog.byMode[initialBlenidngMode]?.category
    private val categories = BlendCategory.values()
    /**
     * This field lets the click listener collapse the expanded row's views directly, without
     * waiting for a rebind.
     */
    private var expandedHolder: CategoryViewHolder? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        return CategoryViewHolder(
            parent.inflateLayout(R.layout.blend_mode_category)
        )
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(categories[position])
    }

    override fun getItemCount() = categories.size

    inner class CategoryViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        var category: BlendCategory? = null
            private set

        fun bind(category: BlendCategory) {
            this.category = category
            with(itemView) {
                findViewById<TextView>(ViewIds.categoryLabel).setText(category.label)

                // Each bind builds a new layout manager and nested adapter, so the nested list
                // always starts from the current blendingMode.
                findViewById<RecyclerView>(ViewIds.blendModeList).layoutManager =
                    LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                findViewById<RecyclerView>(ViewIds.blendModeList).adapter =
                    BlendModeAdapter(this@CategoryAdapter.blendingMode, {
                        (findViewById<RecyclerView>(ViewIds.blendModeList).adapter as BlendModeAdapter).blendingMode = it
                        // Assigning here makes the outer setter rebind every category, so the row
                        // that held the old selection clears its indicator and its nested
                        // highlight.
                        this@CategoryAdapter.blendingMode = it
                        onItemSelected.invoke(it)
                    }, BlendModeCatalog.entries.filter { it.category == category })

                findViewById<ImageView>(ViewIds.selectedIndicator).isVisible =
                    category == BlendModeCatalog.byMode[this@CategoryAdapter.blendingMode]!!.category

                findViewById<TextView>(ViewIds.selectedModeLabel).isVisible =
                    category == BlendModeCatalog.byMode[this@CategoryAdapter.blendingMode]!!.category

                findViewById<TextView>(ViewIds.selectedModeLabel).setText(
                    BlendModeCatalog.byMode[this@CategoryAdapter.blendingMode]!!.label
                )

                findViewById<LinearLayout>(ViewIds.categoryHeader).setOnClickListener(CategoryClickListener(category, this@CategoryAdapter, this@CategoryViewHolder))
                // Normal has no nested list or arrow and is never shown activated, because tapping
                // it selects a mode instead of expanding.
                if (category == BlendCategory.Normal) {
                    isActivated = false
                    findViewById<RecyclerView>(ViewIds.blendModeList).isVisible = false
                    findViewById<ImageView>(ViewIds.expandArrow).isVisible = false
                } else {
                    isActivated = category == this@CategoryAdapter.expandedCategory
                    // Holders are recycled, so the recorded holder may later be bound to another
                    // category; onClick checks its category for that reason.
                    if (category == this@CategoryAdapter.expandedCategory) this@CategoryAdapter.expandedHolder = this@CategoryViewHolder
                    findViewById<RecyclerView>(ViewIds.blendModeList).isVisible =
                        category == this@CategoryAdapter.expandedCategory
                    findViewById<ImageView>(ViewIds.expandArrow).isVisible = true
                    findViewById<ImageView>(ViewIds.expandArrow).rotation =
                        if (category == this@CategoryAdapter.expandedCategory)
                            // The arrow points sideways when expanded (90 degrees) and back at 0
                            // when collapsed.
                            90f
                        else
                            0f
                }
            }
        }
    }

    /**
     * The listener keeps the category and holder from bind time and changes their views in place,
     * so expansion shows at once.
     */
    private class CategoryClickListener(
        private val category: BlendCategory,
        private val adapter: CategoryAdapter,
        private val holder: CategoryViewHolder
    ) : View.OnClickListener {
        @SuppressLint("NotifyDataSetChanged")
        override fun onClick(v: View) {
            // Tapping Normal changes the selection only if it differs and never touches expansion
            // state.
            if (category == BlendCategory.Normal) {
                if (adapter.blendingMode != BlendingMode.NORMAL) {
                    adapter.blendingMode = BlendingMode.NORMAL
                    adapter.onItemSelected(BlendingMode.NORMAL)
                }
                return
            }
            if (category == adapter.expandedCategory) {
                adapter.expandedCategory = null
                holder.itemView.apply {
                    isActivated = false
                    findViewById<RecyclerView>(ViewIds.blendModeList).isVisible = false
                    findViewById<ImageView>(ViewIds.expandArrow).rotation = 0f
                }
                // After the views are collapsed directly, the row is also rebound through the
                // adapter so its bound state matches.
                adapter.notifyItemChanged(holder.bindingAdapterPosition)
            } else {
                adapter.expandedHolder?.let {
                    // The old views are collapsed only if that holder still shows the expanded
                    // category, so a recycled holder now bound elsewhere is left alone.
                    if (it.category == adapter.expandedCategory) {
                        it.itemView.apply {
                            isActivated = false
                            findViewById<RecyclerView>(ViewIds.blendModeList).isVisible = false
                            findViewById<ImageView>(ViewIds.expandArrow).rotation = 0f
                        }
                    }
                }
                adapter.expandedCategory = category
                adapter.expandedHolder = holder
                holder.itemView.apply {
                    isActivated = true
                    findViewById<RecyclerView>(ViewIds.blendModeList).isVisible = true
                    findViewById<ImageView>(ViewIds.expandArrow).rotation = 90f
                }
                // This branch makes no adapter notification; the caller gets the category and the
                // row's adapter position.
                adapter.onCategoryExpanded.invoke(category, holder.bindingAdapterPosition)
            }
        }
    }
}
