/*
 * Shows a purchase prompt whose background crossfades between blurred thumbnails while a
 * horizontal strip of features scrolls by itself. onCreate turns the "content" id list into
 * FeatureInfo items from the feature map or the visual-effect list, and it picks the message text
 * from the "type" extra and the cached ad setting. scrollRunnable reposts itself on every
 * animation frame after 15 ms while the activity is resumed: onResume starts it and onPause
 * removes it. Each tick scrolls the list and swaps the background when a new item reaches the
 * leading slot. Continue opens PurchaseActivity, and both buttons finish this screen.
 */
package com.prinovo.app.motion.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.getCachedResponse
import app.account.billing.EffectIdSets
import app.account.billing.toBenefitFlags
import com.prinovo.account.LicenseBenefit
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import com.prinovo.app.motion.scene.visualeffect.visualEffects
import com.prinovo.motioz.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.prinovo.motioz.R.id as ViewIds
import app.localization.localize as localizeFromInt
import app.net.logVerbose
import app.feature.FeatureAdapter
import app.feature.FeatureInfo
import app.feature.PopupType as IAPPopupType
import app.feature.FeatureMap as features
import app.preview.gesture.SpacingDecoration as MarginDecoration

class PurchaseInduceActivity : AppCompatActivity() {

    /**
     * Lazy, because resources cannot be read during construction, before the activity has its
     * context.
     */
    private val scrollIncrement : Int by lazy {
        resources.getDimensionPixelSize(R.dimen.purchaseOptionAutoScrolIncrement)
    }

    private var items : List<FeatureInfo> = emptyList()
    /**
     * -1 means no background has been shown yet, so the first tick sets one directly without a
     * crossfade.
     */
    private var currentIndex : Int = -1
    private val scrollRunnable = Runnable { updateFeatureScroll() }
    /**
     * Removing pending callbacks before reposting keeps a single chain running, even after
     * onResume posts the runnable again while one is queued.
     */
    private fun updateFeatureScroll() {
        logVerbose { "featureScroller : ${Integer.toHexString(scrollRunnable.hashCode())} CB" }
        findViewById<RecyclerView>(ViewIds.featureList).removeCallbacks(scrollRunnable)
        findViewById<RecyclerView>(ViewIds.featureList).postOnAnimationDelayed(scrollRunnable, 15)
        val layoutManager = (findViewById<RecyclerView>(ViewIds.featureList).layoutManager as LinearLayoutManager)
        // The modulo maps the adapter position to an index in items, so items must be non-empty.
        // For example, with 5 items and a first visible position of 1073741823, the index is
        // 1073741824 % 5 = 4.
        val newIndex = (layoutManager.findFirstVisibleItemPosition() + 1) % items.size
        if (newIndex != currentIndex) {
            if (currentIndex != -1) {
                findViewById<AppCompatImageView>(ViewIds.previousBackground).visibility = View.VISIBLE
                // The outgoing thumbnail stays visible underneath while the incoming one fades in
                // over it during 1500 ms.
                findViewById<AppCompatImageView>(ViewIds.previousBackground).setImageResource(items[currentIndex].blurThumb)
                findViewById<AppCompatImageView>(ViewIds.currentBackground).setImageResource(items[newIndex].blurThumb)
                findViewById<AppCompatImageView>(ViewIds.currentBackground).alpha = 0f
                findViewById<AppCompatImageView>(ViewIds.currentBackground).animate()
                        .alpha(1f)
                        .setDuration(1500)
                        .start()
            } else {
                findViewById<AppCompatImageView>(ViewIds.previousBackground).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.currentBackground).setImageResource(items[newIndex].blurThumb)
            }
            currentIndex = newIndex
        }
        // Moving by a small fixed amount on every tick produces the continuous scroll.
        findViewById<RecyclerView>(ViewIds.featureList).scrollBy(scrollIncrement, 0)
    }

    fun resolveAssetUri(uri: Uri) : Uri {
        var uri = uri
        if (uri.scheme == "file" && uri.pathSegments.firstOrNull() == "android_asset") {
            uri = uri.buildUpon()
                    .scheme("asset")
                    .path(uri.pathSegments.drop(1).joinToString("/"))
                    .build()
        }
        return uri
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_induce)

        // The cast throws if the "type" extra is missing, so callers must always supply it.
        val popupType = intent.getSerializableExtra("type") as IAPPopupType
        val contents = intent.getStringArrayListExtra("content") ?: emptyList<String>()

        FirebaseAnalytics.getInstance(this).logEvent("iap_launchprompt_show", Bundle().apply { putString("type", popupType.toString()) })
        // Ids that match neither a feature entry nor a visual effect are dropped.
        items = contents.mapNotNull {
            val fi = features[it]
            val ve = visualEffectById(it)
            when {
                // A feature entry with no label resource borrows the effect's localized name but
                // keeps its own icon and blurred thumbnail.
                fi != null && fi.labelRes == 0 && ve != null -> FeatureInfo(label = ve.localizedStrings.localizeFromInt(this, ve.name), icon = fi.icon, membersOnly = EffectIdSets.ids.contains(ve.id), blurThumb = fi.blurThumb)
                fi != null -> fi
                // An effect with no feature entry uses its asset thumbnail as the icon, which must
                // be non-null.
                ve != null -> FeatureInfo(label = ve.localizedStrings.localizeFromInt(this, ve.name), icon = resolveAssetUri(ve.thumbnail!!), membersOnly = EffectIdSets.ids.contains(ve.id))
                else -> null
            }
        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(ViewIds.featureList).layoutManager = layoutManager
        findViewById<RecyclerView>(ViewIds.featureList).adapter = FeatureAdapter(items, R.layout.purchase_feature_induce_item)
        val headerMargin = resources.getDimensionPixelOffset(R.dimen.margin_20dp)
        findViewById<RecyclerView>(ViewIds.featureList).addItemDecoration(MarginDecoration(headerMargin, headerMargin, 0, 0))
        // Posted so the jump runs after the RecyclerView is attached. Starting near the middle of
        // the position range leaves room to scroll far in either direction.
        findViewById<RecyclerView>(ViewIds.featureList).post {
            layoutManager.scrollToPosition(Integer.MAX_VALUE / 2)
        }
        // Counts the effects in the members' set that are neither deprecated nor experimental;
        // messages a, e and f insert this number.
        val effectCount = visualEffects.filter { EffectIdSets.ids.contains(it.id) && !it.deprecated && !it.experimental }.size

        if(getCachedResponse().allowAds) {
            // Types with no case here leave the layout's default message.
            when(popupType){
                IAPPopupType.a -> findViewById<TextView>(ViewIds.msg).text = resources.getString(R.string.purchase_prompt_popup_a, effectCount)
                IAPPopupType.b -> findViewById<TextView>(ViewIds.msg).text = resources.getString(R.string.purchase_prompt_popup_b)
                IAPPopupType.c -> findViewById<TextView>(ViewIds.msg).text = resources.getString(R.string.purchase_prompt_popup_c)
                IAPPopupType.d -> findViewById<TextView>(ViewIds.msg).text = resources.getString(R.string.purchase_prompt_popup_d)
                IAPPopupType.e -> findViewById<TextView>(ViewIds.msg).text = resources.getString(R.string.purchase_prompt_popup_e, effectCount)
                IAPPopupType.f -> findViewById<TextView>(ViewIds.msg).text = resources.getString(R.string.purchase_prompt_popup_f, effectCount)
                else -> {}
            }
        } else {
            // When ads are not allowed, every type gets message a.
            findViewById<TextView>(ViewIds.msg).text = resources.getString(R.string.purchase_prompt_popup_a, effectCount)
        }

        findViewById<Button>(ViewIds.ok).setOnClickListener {
            FirebaseAnalytics.getInstance(this).logEvent("iap_launchprompt_continue", Bundle().apply { putString("type", popupType.toString()) })
            // This screen finishes straight after the launch, so the purchase screen takes its
            // place in the task.
            startActivityForResult(Intent(this, PurchaseActivity::class.java)
                    .putExtras(bundleOf("benefits" to LicenseBenefit.purchaseBenefits().toSet().toBenefitFlags(), "showNoThanks" to false)), 9)
            finish()
        }
        findViewById<ImageButton>(ViewIds.cancel).setOnClickListener {
            FirebaseAnalytics.getInstance(this).logEvent("iap_launchprompt_cancel", Bundle().apply { putString("type", popupType.toString()) })
            finish()
        }
    }

    override fun onPause() {
        logVerbose { "onPause:featureScroller : ${Integer.toHexString(scrollRunnable.hashCode())}" }
        super.onPause()
        // Stops the self-reposting scroll while the screen is not in the foreground.
        findViewById<RecyclerView>(ViewIds.featureList).removeCallbacks(scrollRunnable)
    }

    override fun onResume() {
        logVerbose { "onResume:featureScroller : ${Integer.toHexString(scrollRunnable.hashCode())}" }
        super.onResume()
        findViewById<RecyclerView>(ViewIds.featureList).post(scrollRunnable)
    }
}
