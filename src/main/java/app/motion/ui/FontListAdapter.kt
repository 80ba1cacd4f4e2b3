/*
 * Displays a RecyclerView list of fonts. Each row shows the font's name and a sample rendered in
 * that typeface, and tapping a row makes it the single selected font. Each row is bound from the
 * fonts list; the typeface comes from the TypefaceLoader cache or is loaded asynchronously and
 * applied later. Selection lives both in selectedFont and in each row view's activated flag. The
 * first rows can use distinct recent and favourite layouts, chosen through the view type.
 */
package app.motion.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds
import app.core.forEachChild
import app.core.inflateLayout as inflateItem
import app.fonts.AmTypeface
import app.fonts.TypefaceLoader
import com.prinovo.app.motion.fonts.FontScript
import com.prinovo.motioz.R
import java.util.Locale

class FontListAdapter(
    private val fonts: List<AmTypeface>,
    private val recentCount: Int,
    var selectedFont: AmTypeface?,
    val onFontSelected: (AmTypeface) -> Unit
) : RecyclerView.Adapter<FontListAdapter.FontViewHolder>() {

    /**
     * The holder remembers the font it is currently bound to, so a late typeface load can tell
     * whether the holder has since been recycled.
     */
    inner class FontViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var font: AmTypeface? = null
            private set

        fun bind(font: AmTypeface, isRecent: Boolean) {
            val scripts = font.info.scripts
            // A script sample is shown only when the font covers at most one of these scripts
            val sampleScriptCount = listOf(
                FontScript.korean,
                FontScript.japanese,
                FontScript.arabic,
                FontScript.devanagari,
                FontScript.hebrew
            ).filter { scripts.contains(it) }.let { if (it.size > 1) 1 else 0 }
            // Lowercased with Locale.ROOT so that the comparison with "in" and "il" does not
            // depend on the device's casing rules.
            val locationCode =
                itemView.resources.configuration.locale.country.lowercase(Locale.ROOT)
            val sampleText = itemView.findViewById<AppCompatTextView>(ViewIds.fontPreviewText)
            // When the font covers none or one of the listed scripts, the first matching script
            // picks the sample. The Devanagari and Hebrew samples also require the device country
            // to be in or il; otherwise the sample is "Abc".
            sampleText.text = when (sampleScriptCount) {
                0 -> when {
                    scripts.contains(FontScript.korean) -> "은하수"
                    scripts.contains(FontScript.japanese) -> "あいう"
                    scripts.contains(FontScript.arabic) -> "\u0627\u0628"
                    scripts.contains(FontScript.devanagari) && locationCode == "in" -> "कअ"
                    scripts.contains(FontScript.hebrew) && locationCode == "il" -> "\u05D0\u05E7"
                    else -> "Abc"
                }
                else -> "Abc"
            }

            // This is set before the async request, so the callback below compares against the
            // latest binding.
            this.font = font
            val cachedTypeFace =
                TypefaceLoader.getCached(font, 15L)
            if (cachedTypeFace != null) {
                itemView.findViewById<AppCompatTextView>(ViewIds.fontPreviewText).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(ViewIds.fontPreviewText).typeface = cachedTypeFace
            } else {
                // INVISIBLE keeps the row's layout space while the typeface loads. The callback
                // posts to the view's thread and applies the result only if the holder still shows
                // the same font. A failed load sets a null typeface.
                itemView.findViewById<AppCompatTextView>(ViewIds.fontPreviewText).visibility = View.INVISIBLE
                TypefaceLoader.requestTypeface(font) { result ->
                    itemView.post {
                        if (font == this.font) {
                            itemView.findViewById<AppCompatTextView>(ViewIds.fontPreviewText).visibility = View.VISIBLE
                            itemView.findViewById<AppCompatTextView>(ViewIds.fontPreviewText).typeface = result.getOrNull()
                        }
                    }
                }
            }

            // Rebinding restores the highlight from selectedFont, because clicks only update the
            // rows that are currently attached.
            itemView.isActivated = (font == selectedFont)
            itemView.findViewById<TextView>(ViewIds.fontNameText).text =
                TypefaceLoader.displayName(font)
            // Clears the highlight on every sibling row first, then marks this one, so that only
            // one visible row stays activated.
            itemView.setOnClickListener { view ->
                (view.parent as? View)?.forEachChild(ClearActivatedAction)
                view.isActivated = true
                selectedFont = font
                onFontSelected(font)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontViewHolder {
        val view = parent.inflateItem(viewType)
        return FontViewHolder(view)
    }

    override fun onBindViewHolder(holder: FontViewHolder, position: Int) {
        holder.bind(fonts[position], position < recentCount)
    }

    override fun getItemCount(): Int {
        return fonts.size
    }

    /**
     * The view type is the layout resource id, which onCreateViewHolder inflates directly. With
     * recentCount 2, position 0 uses the recent layout, position 2 uses the favourite layout, and
     * the others use the plain one. With recentCount 0, position 0 gets the favourite layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == recentCount -> R.layout.mini_font_browser_item_fav
            position == 0 && recentCount >= 1 -> R.layout.mini_font_browser_item_recent
            else -> R.layout.mini_font_browser_item
        }
    }
}
