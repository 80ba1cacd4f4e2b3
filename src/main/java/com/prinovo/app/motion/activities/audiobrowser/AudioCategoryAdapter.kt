/*
 * Shows each AudioCategory as a list row with its icon, label and song count, and reports a tap on
 * a row as that category's browser mode through clickListener. Rows are inflated from
 * audio_category_item in onCreateViewHolder and filled in onBindViewHolder, and the row count is
 * the size of items.
 */
package com.prinovo.app.motion.activities.audiobrowser

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R

import com.prinovo.motioz.R.id as ViewIds
import app.audio.AudioCategory
import app.core.inflateLayout

internal class AudioCategoryAdapter(
    val items: List<AudioCategory>,
    val clickListener: (AppPreferences.AudioBrowserMode) -> Unit
) : RecyclerView.Adapter<AudioCategoryAdapter.CategoryViewHolder>() {
    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.audioCategoryIcon)
            .setImageDrawable(items[position].categoryIcon)
        holder.itemView.findViewById<TextView>(ViewIds.audioCategoryName).text =
            items[position].categoryLabel
        holder.itemView.findViewById<TextView>(ViewIds.audioCategoryCount).text =
            items[position].songCount.toString()
        /**
         * A tap hands clickListener the row's browserMode, not the category itself.
         */
        holder.itemView.setOnClickListener { clickListener(items[position].browserMode) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CategoryViewHolder(parent.inflateLayout(R.layout.audio_category_item))

    override fun getItemCount(): Int {
        return items.size
    }
}
