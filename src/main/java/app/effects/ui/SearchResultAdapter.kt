/*
 * Shows visual effects matching a search as result rows and colours each case-insensitive
 * occurrence of the search text. Every bind localizes the description and the effect name twice,
 * for the current locale and through getEnglishContext; the description colours all matches while
 * each name colours only its first. When the two names differ the second name line is shown and
 * the description is cut to two lines, otherwise that line is hidden and the description gets
 * three. Badge, thumbnail and click steps match RecommendedEffectAdapter, with the source
 * "search".
 */
package app.effects.ui

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.account.billing.EffectIdSets
import com.prinovo.motioz.R.id as ViewIds
import app.core.inflateLayout as inflate
import androidx.core.content.ContextCompat as DrawableLoader
import app.image.ImageRequests
import app.localization.localize
import app.net.getEnglishContext
import app.net.logDebug
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseManager
import com.prinovo.account.SpecialEvent
import com.prinovo.account.findActiveSpecialEvent
import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.motioz.R
import com.facebook.drawee.view.SimpleDraweeView

class SearchResultAdapter(
    val list: List<VisualEffect>,
    val searchText: String,
    val onItemClick: ((List<VisualEffect>, Int, String) -> Unit)?
) : RecyclerView.Adapter<SearchResultAdapter.SearchResultHolder>() {

    inner class SearchResultHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Read once when the holder is created and reused for every span in every bind.
         */
        private val highlightColor = itemView.context.getColor(R.color.Y1)

        fun bind(position: Int, effect: VisualEffect) {
            val memberIcon = itemView.findViewById<AppCompatImageView>(ViewIds.searchMemberIcon)
            memberIcon.visibility = if(EffectIdSets.memberEffectIds().contains(effect.id)) {
                // the result of the benefit lookup is not used
                LicenseManager.licenseBenefits.contains(LicenseBenefit.MemberEffects)
                View.VISIBLE
            } else
                View.GONE
            val proIcon = itemView.findViewById<AppCompatImageView>(ViewIds.searchProIcon)
            if(EffectIdSets.memberEffectIds().contains(effect.id)) {
                LicenseManager.licenseBenefits.contains(LicenseBenefit.MemberEffects)
            }
            // The pro icon is hidden for every result, as in RecommendedEffectAdapter.
            proIcon.visibility = View.GONE

            val activeEvent = LicenseManager.findActiveSpecialEvent(LicenseBenefit.MemberEffects)
            // Event badge only when the active member-effects event's id matches the current event
            // id.
            val showEventBadge = activeEvent != null && activeEvent.eventId == SpecialEvent.currentEventId()
            val eventBedge = if(showEventBadge) {
                DrawableLoader.getDrawable(itemView.context, R.drawable.ic_event_bedge)
            } else {
                DrawableLoader.getDrawable(itemView.context, R.drawable.ic_members_small)
            }
            memberIcon.setImageDrawable(eventBedge)

            val desc = effect.localizedStrings.localize(itemView.context, effect.desc)

            // The empty check keeps a blank query from producing spans; contains guarantees the
            // first indexOf below finds a match.
            if(searchText.isNotEmpty() && desc.contains(searchText, true)) {
                val indices = mutableListOf<Int>()
                var index = desc.indexOf(searchText, startIndex = 0, ignoreCase = true)
                while(index >= 0) {
                    indices += index
                    // Searching again from index + 1 also finds overlapping matches: "aa" in "aaa"
                    // gives indices 0 and 1.
                    index = desc.indexOf(searchText, startIndex = index + 1, ignoreCase = true)
                }

                val span = SpannableString(desc)
                indices.forEach { idx ->
                    val highlightRange = idx until idx + searchText.length
                    // last + 1 is the exclusive end idx + searchText.length; a match at 4 with a
                    // 3-character query colours characters 4 to 6.
                    span.setSpan(ForegroundColorSpan(highlightColor), highlightRange.first, highlightRange.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                itemView.findViewById<AppCompatTextView>(ViewIds.searchEffectDesc).text = span
            } else {
                itemView.findViewById<AppCompatTextView>(ViewIds.searchEffectDesc).text = desc
            }

            // firstName: effect name in the current locale
            // secondName: effect name in English
            val firstName = effect.localizedStrings.localize(itemView.context, effect.name)
            // Compared with firstName below to decide whether a second name line is needed.
            val secondName = effect.localizedStrings.localize(itemView.context.getEnglishContext(), effect.name)

            if(firstName != secondName) { // there are two names to display
                // Only the first match in the name is coloured, unlike the description.
                if(searchText.isNotEmpty() && secondName.contains(searchText, true)) { // highlight secondName
                    val span = SpannableString(secondName)
                    // Not negative, since contains just succeeded with the same case rule.
                    val index = secondName.indexOf(searchText, startIndex = 0, ignoreCase = true)
                    val highlightRange = index until index + searchText.length
                    span.setSpan(ForegroundColorSpan(highlightColor), highlightRange.first, highlightRange.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    itemView.findViewById<TextView>(ViewIds.searchEnglishName).text = span
                } else {
                    itemView.findViewById<TextView>(ViewIds.searchEnglishName).text = secondName
                }
                // Set back to VISIBLE because the other branch hides this view on earlier binds of
                // a recycled holder.
                itemView.findViewById<TextView>(ViewIds.searchEnglishName).visibility = View.VISIBLE
                // With the extra name line shown the description gets two lines, otherwise three.
                itemView.findViewById<AppCompatTextView>(ViewIds.searchEffectDesc).maxLines = 2
            } else { // both names are equal: hide the second name
                itemView.findViewById<TextView>(ViewIds.searchEnglishName).visibility = View.GONE
                itemView.findViewById<AppCompatTextView>(ViewIds.searchEffectDesc).maxLines = 3
            }

            // The current-locale name is highlighted whether or not the English name is shown.
            if(searchText.isNotEmpty() && firstName.contains(searchText, true)) { // highlight firstName
                val span = SpannableString(firstName)
                val index = firstName.indexOf(searchText, startIndex = 0, ignoreCase = true)
                val highlightRange = index until index + searchText.length
                span.setSpan(ForegroundColorSpan(highlightColor), highlightRange.first, highlightRange.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                itemView.findViewById<AppCompatTextView>(ViewIds.searchEffectName).text = span
            } else {
                itemView.findViewById<AppCompatTextView>(ViewIds.searchEffectName).text = firstName
            }

            effect.thumbnail?.let {
                var uriToUse = it

                // file:///android_asset/... is loaded through the asset: scheme
                if (it.scheme == "file") {
                    val segs = it.pathSegments
                    if (segs.firstOrNull() == "android_asset") {
                        val newPath = segs.drop(1).joinToString("/")
                        uriToUse = it.buildUpon()
                            .scheme("asset")
                            .path(newPath)
                            .build()
                    }
                }

                logDebug(this){"FXThumbnail: ${effect.thumbnail} -> $uriToUse"}

                // Reset because a recycled holder may still be INVISIBLE from an effect without a
                // thumbnail.
                itemView.findViewById<SimpleDraweeView>(ViewIds.searchThumbnail)
                    .visibility = View.VISIBLE

                val controller = ImageRequests.newBuilder()
                    .withUri(uriToUse)
                    .autoRotate(true)
                    .build()
                itemView.findViewById<SimpleDraweeView>(ViewIds.searchThumbnail).controller =
                    controller
            } ?: run {
                // Reached only for a null thumbnail; INVISIBLE keeps the row layout unchanged.
                itemView.findViewById<SimpleDraweeView>(ViewIds.searchThumbnail).visibility =
                    View.INVISIBLE
            }

            // The callback receives the whole list, not a single effect, plus the bound position
            // and the source "search".
            itemView.setOnClickListener{
                onItemClick?.invoke(list, position, "search")
            }
        }

    }

    override fun onBindViewHolder(holder: SearchResultHolder, position: Int) {
        // Each bind recomputes all spans and localized strings for the row.
        holder.bind(position, list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultHolder {
        // One layout for every row; viewType is ignored.
        val v = parent.inflate(R.layout.effect_search_result_item)
        return SearchResultHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
