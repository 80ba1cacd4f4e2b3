/*
 * Lists installable fonts in a RecyclerView and lets the user toggle each one in or out of a
 * selection set. The caller owns both the font list and the mutable selectedFonts set, and each
 * row click changes that set in place. onSelectionChanged is then called so the caller can react
 * to the new selection. A row's highlight follows its activated state.
 */
package com.prinovo.app.motion.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.inflateLayout as inflate
import com.prinovo.motioz.R
import java.io.File

internal class FontListAdapter(
    private val fontList: List<InstallableFont>,
    private val selectedFonts: MutableSet<InstallableFont>,
    val onSelectionChanged: () -> Unit
) : RecyclerView.Adapter<FontListAdapter.FontViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontViewHolder {
        val view = parent.inflate(R.layout.importable_font_listitem)
        return FontViewHolder(view)
    }

    override fun onBindViewHolder(holder: FontViewHolder, position: Int) {
        holder.bind(fontList[position])
    }

    override fun getItemCount(): Int = fontList.size

    inner class FontViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(font: InstallableFont) {
            // Title falls back from typeface name to display name (without extension) to file name
            itemView.findViewById<TextView>(R.id.fontName).text = font.typefaceName ?: font.displayName?.substringBeforeLast('.') ?: File(font.path!!).nameWithoutExtension
            // The second line prefers the path, then the display name, then the typeface name.
            itemView.findViewById<TextView>(R.id.fontPath).text = font.path ?: font.displayName ?: font.typefaceName
            // Reset on every bind because recycled holders keep the activated state of the font
            // they last showed.
            itemView.isActivated = selectedFonts.contains(font)
            itemView.setOnClickListener {
                if (selectedFonts.contains(font)) {
                    selectedFonts.remove(font)
                    itemView.isActivated = false
                } else {
                    selectedFonts.add(font)
                    itemView.isActivated = true
                }
                // Runs after both adding and removing.
                onSelectionChanged()
            }
        }
    }
}
