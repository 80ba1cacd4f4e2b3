/*
 * Fills a RecyclerView with membership cards built from a purchase state: one card per active
 * license, an upgrade card while some benefits are missing, and a trailing ticket card while
 * ticket is non-null. getItemViewType returns a layout resource id, onCreateViewHolder inflates
 * that same id, and onBindViewHolder sends each position to the matching bind method on
 * LicenseViewHolder. The ticket card has no entry in items; it is recognised only as the last
 * position while ticket is set, so item count, view type and binding all read that field when they
 * are called. A license card shows a title, a benefit list, a status line and an action button
 * that either opens subscription management or starts the purchase screen.
 */
package com.prinovo.app.motion.activities

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import app.account.billing.PurchaseState
import com.prinovo.motioz.R.id as ViewIds
import app.core.inflateLayout
import app.account.billing.toBenefitFlags
import app.localization.hasLocalizedText
import app.localization.toLocalizedString
import app.net.isRtlLayout
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseStore
import com.prinovo.account.LicenseType
import com.prinovo.account.PurchasePeriod
import com.prinovo.account.SKUTicket
import com.prinovo.motioz.R
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.DateFormat
import java.util.Date

/**
 * purchaseState is read in init and again at bind time. ticket can be reassigned after
 * construction, which adds or removes the trailing ticket card in getItemCount. ticketListener
 * runs when that card's button is tapped.
 */
class LicenseAdapter(val purchaseState:PurchaseState, var ticket: SKUTicket?, private val ticketListener:()->Unit) : RecyclerView.Adapter<LicenseAdapter.LicenseViewHolder>() {

    /**
     * Computed once in init, so only ticket changes the item count afterwards. Example: two active
     * licenses with every benefit already owned give two cards; with one benefit still missing
     * they give three.
     */
    private val items : List<MembershipListItem>

    init {
        // One card per active license, plus an upgrade card while some benefits are still missing
        items = purchaseState.activeLicenses.map { LicenseCard(it) } + when {
            (LicenseBenefit.allBenefits() - purchaseState.activeBenefits).isNotEmpty() -> listOf(LicenseCard())
            else -> emptyList()
        }

    }

    /**
     * One holder type serves all three layouts, and each bind method looks its views up by id.
     * Holders are recycled, so each branch sets visibility explicitly instead of relying on the
     * layout defaults.
     */
    inner class LicenseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindLicenseCard(card: LicenseCard) {
            // A card with a license shows its data. The upgrade card from init has no license and
            // falls through to the run block at the end.
            card.activeLicense?.let { licenseInfo ->
                val name = licenseInfo.label
                val desc = licenseInfo.details
                // Label and details appear only when the label has localized text. Otherwise both
                // are hidden, so a details text without a label is never shown.
                if(name.hasLocalizedText()) {

                    itemView.findViewById<TextView>(ViewIds.licenseDetails).visibility = if(desc.hasLocalizedText()) { View.VISIBLE } else { View.GONE }
                    itemView.findViewById<TextView>(ViewIds.licenseLabel).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.licenseLabel).text = name.toLocalizedString(itemView.context)
                    // Tapping the details opens a dialog that uses the label as its title and the
                    // full details text as its message, with one close button.
                    itemView.findViewById<TextView>(ViewIds.licenseDetails).setOnClickListener {
                        AlertDialog.Builder(itemView.context).setTitle(name.toLocalizedString(itemView.context))
                            .setMessage(desc.toLocalizedString(itemView.context))
                            .setPositiveButton(R.string.close_button) { di, _ -> di.dismiss() }
                            .create().show()
                    }
                } else {
                    itemView.findViewById<TextView>(ViewIds.licenseDetails).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.licenseLabel).visibility = View.GONE

                }

                // Only subscriptions get the action button. Its text is reset here because the
                // same button reads membership options on the upgrade card.
                val canManage = licenseInfo.type == LicenseType.Subscription

                itemView.findViewById<Button>(ViewIds.licenseActionButton).visibility = if(canManage) { View.VISIBLE } else { View.GONE }
                itemView.findViewById<Button>(ViewIds.licenseActionButton).setText(R.string.manage_subscription)
                itemView.findViewById<Button>(ViewIds.licenseActionButton).setOnClickListener {
                    // The type is checked again inside the listener, so a click acts only for
                    // subscriptions.
                    if(licenseInfo.type == LicenseType.Subscription) {
                        val sku = licenseInfo.productId
                        // Opens the store's subscription management page for this product id in
                        // whatever app handles the view intent.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=${sku}&package=com.example.app"))
                        ContextCompat.startActivity(itemView.context, intent, null)
                    }
                }

                // The title comes from the type and the period. Example: a subscription with
                // period count 3 and unit Month uses the n_month_subscription_member plural with
                // quantity 3 and argument 3. Any other subscription unit, or no period, falls back
                // to sub_member.
                itemView.findViewById<TextView>(ViewIds.licenseTitle).setText(when(licenseInfo.type) {
                    LicenseType.Subscription -> {
                        licenseInfo.period?.let { period ->
                            when (period.unit) {
                                PurchasePeriod.Unit.Year -> itemView.resources.getQuantityString(R.plurals.n_year_sub_member, period.count, period.count)
                                PurchasePeriod.Unit.Month -> itemView.resources.getQuantityString(R.plurals.n_month_subscription_member, period.count, period.count)
                                else -> itemView.resources.getString(R.string.sub_member)
                            }
                        } ?: itemView.resources.getString(R.string.sub_member)
                    }
                    LicenseType.Pass -> {
                        // Every period unit has its own pass plural. Without a period, the generic
                        // pass_member text is used.
                        licenseInfo.period?.let { period ->
                            itemView.resources.getQuantityString(when (period.unit) {
                                PurchasePeriod.Unit.Year -> R.plurals.n_year_pass
                                PurchasePeriod.Unit.Month -> R.plurals.n_month_pass
                                PurchasePeriod.Unit.Day -> R.plurals.n_day_pass
                                PurchasePeriod.Unit.Hour -> R.plurals.n_hour_pass
                                PurchasePeriod.Unit.Minute -> R.plurals.n_minute_pass
                            }, period.count, period.count)
                        } ?: itemView.resources.getString(R.string.pass_member)
                    }
                    LicenseType.Promotional -> {
                        itemView.context.getString(R.string.promo_membership)
                    }
                })

                // Builds a heading line followed by one line per benefit name. PremiumFeatures
                // maps to null and mapNotNull drops it, so benefits [RemoveWatermark,
                // PremiumFeatures] give the heading plus one line. An empty benefit set leaves the
                // heading and a trailing newline.
                itemView.findViewById<TextView>(ViewIds.benefitList).setText(
                    (itemView.resources.getString(R.string.benefit_list) + '\n' + licenseInfo.benefits.mapNotNull {
                        when (it) {

                            LicenseBenefit.RemoveWatermark -> itemView.context.getString(R.string.benefit_remove_watermark)
                            LicenseBenefit.PremiumFeatures -> null
                            LicenseBenefit.MemberEffects -> itemView.context.getString(R.string.benefit_member_effects)
                            LicenseBenefit.InfiniteProjectSharing -> itemView.context.getString(R.string.benefit_infinite_project_sharing)
                            LicenseBenefit.FutureMemberFeatures -> itemView.context.getString(R.string.benefit_future_member_features)
                            LicenseBenefit.ProjectPackageSharing -> itemView.context.getString(R.string.benefit_project_package_sharing)
                            LicenseBenefit.AdvancedEasing -> itemView.context.getString(R.string.benefit_advanced_easing)
                            LicenseBenefit.LayerParenting -> itemView.context.getString(R.string.benefit_layer_parenting)
                            LicenseBenefit.CameraObjects -> itemView.context.getString(R.string.benefit_camera_objects)
                        }
                    }.joinToString("\n"))
                )

                // Made visible first because a recycled holder may have hidden it. The no-expiry
                // branch below can hide it again.
                itemView.findViewById<TextView>(ViewIds.licenseStatus).visibility = View.VISIBLE

                // A blank or empty order number counts as absent, so the formats without an order
                // number are chosen.
                val orderNumber = if(licenseInfo.orderNumber.isNullOrBlank()) { null } else { licenseInfo.orderNumber }
                if(licenseInfo.expires != null) {
                    // expires is read as milliseconds since the epoch and formatted as a
                    // long-style date in the default locale.
                    val expireDate = DateFormat.getDateInstance(DateFormat.LONG).format(Date(licenseInfo.expires))
                    itemView.findViewById<TextView>(ViewIds.licenseStatus).setText(
                        when(licenseInfo.type) {
                            // Subscriptions pick a string by three tests: order number present,
                            // then auto-renewing, then store. Only Google Play and the Apple App
                            // Store have auto-renew texts; any other store gives an empty status.
                            // The non-renewing text is the same for every store.
                            LicenseType.Subscription -> {
                                if(orderNumber != null) {
                                    if(licenseInfo.autoRenewing) {
                                        when(licenseInfo.store) {
                                            LicenseStore.GooglePlayStore -> itemView.context.getString(R.string.sub_autorenew_ordernum_expires, orderNumber, expireDate)
                                            LicenseStore.AppleAppStore -> itemView.context.getString(R.string.sub_appstore_autorenew_ordernum_expires, orderNumber, expireDate)
                                            else -> ""
                                        }
                                    } else {
                                        itemView.context.getString(R.string.sub_no_renew_ordernum_expires, orderNumber, expireDate)
                                    }
                                } else {
                                    if (licenseInfo.autoRenewing) {
                                        when(licenseInfo.store) {
                                            LicenseStore.GooglePlayStore -> itemView.context.getString(R.string.sub_autorenew_expires, expireDate)
                                            LicenseStore.AppleAppStore -> itemView.context.getString(R.string.sub_appstore_autorenew_expires, expireDate)
                                            else -> ""
                                        }
                                    } else {
                                        itemView.context.getString(R.string.sub_no_renew_expires, expireDate)
                                    }
                                }
                            }
                            // Passes and promotions share one format. In these strings the date
                            // argument comes before the order number.
                            LicenseType.Promotional,LicenseType.Pass -> {
                                if(orderNumber != null) {
                                    itemView.context.getString(R.string.valid_until_order_number, expireDate, orderNumber)
                                } else {
                                    itemView.context.getString(R.string.valid_until, expireDate)
                                }
                            }
                        }
                    )
                } else {
                    // Without an expiry, only an auto-renewing subscription shows a status line,
                    // built from the store and the order number. Every other case hides it.
                    if (licenseInfo.autoRenewing && licenseInfo.type == LicenseType.Subscription) {
                        itemView.findViewById<TextView>(ViewIds.licenseStatus).setText(
                                when(licenseInfo.store) {
                                    LicenseStore.GooglePlayStore -> itemView.context.getString(R.string.sub_autorenew_ordernum, orderNumber)
                                    LicenseStore.AppleAppStore -> itemView.context.getString(R.string.sub_appstore_autorenew_ordernum, orderNumber)
                                    else -> ""
                                }
                        )
                    } else {
                        itemView.findViewById<TextView>(ViewIds.licenseStatus).visibility = View.GONE
                    }
                }
            } ?: run {
                // Upgrade card: label, details and status have no source here, so they are hidden.
                itemView.findViewById<TextView>(ViewIds.licenseDetails).visibility = View.GONE
                itemView.findViewById<TextView>(ViewIds.licenseLabel).visibility = View.GONE
                itemView.findViewById<TextView>(ViewIds.licenseStatus).visibility = View.GONE
                // Reads the live purchase state. With no active licenses this is the only license
                // card and says there is no membership; otherwise it offers upgrades next to the
                // existing cards.
                if(purchaseState.activeLicenses.isEmpty()) {
                    itemView.findViewById<TextView>(ViewIds.licenseTitle).setText(R.string.no_membership_title)
                    itemView.findViewById<TextView>(ViewIds.benefitList).setText(R.string.no_membership_detail)
                } else {
                    itemView.findViewById<TextView>(ViewIds.licenseTitle).setText(R.string.membership_upgrades_title)
                    itemView.findViewById<TextView>(ViewIds.benefitList).setText(R.string.membership_upgrades_detail)
                }
                itemView.findViewById<Button>(ViewIds.licenseActionButton).visibility = View.VISIBLE
                itemView.findViewById<Button>(ViewIds.licenseActionButton).setText(R.string.membership_options)
                itemView.findViewById<Button>(ViewIds.licenseActionButton).setOnClickListener {
                    // The analytics event is logged on every tap, even when the purchase screen is
                    // not started below.
                    FirebaseAnalytics.getInstance(itemView.context).logEvent("myaccount_click_member_options",null)
                    // Every benefit is passed, not only the missing ones, encoded as flags under
                    // the benefits extra.
                    val benefitsToShow = LicenseBenefit.allBenefits()

                    // The purchase screen starts only when the holder's context is
                    // MyAccountActivity, with request code 1 so that activity receives the result.
                    // In any other context the tap does nothing further.
                    val activity = itemView.context as? MyAccountActivity
                    if (activity != null) {
                        val i = Intent(activity, PurchaseActivity::class.java)
                        i.putExtras(
                            bundleOf(
                                "benefits" to benefitsToShow.toSet().toBenefitFlags()
                            )
                        )
                        activity.startActivityForResult(i, 1)
                    }
                }

            }
        }

        fun bindHeader(header:HeaderItem) {
            itemView.findViewById<TextView>(ViewIds.headerTitle).setText(header.title)
        }

        /**
         * Shows count divided by denom. For count 6 and denom 2 the text is "x 3", or "3 x" under
         * a right-to-left layout. The button only calls the listener passed in.
         */
        fun bindTicket(ticket: SKUTicket, listener: () -> Unit) {
            itemView.findViewById<TextView>(ViewIds.ticketTitle).setText(R.string.watermark_removal_ticket)
            val count = ticket.count / ticket.denom
            itemView.findViewById<TextView>(ViewIds.ticketCount).text =  if(isRtlLayout(itemView.context)) { "$count x" } else { "x $count" }
            itemView.findViewById<TextView>(ViewIds.ticketButton).setOnClickListener {
                listener()
            }
        }

    }

    override fun onBindViewHolder(holder: LicenseViewHolder, i: Int) {
        // ticket is a mutable property, so it is copied into a local for the null check to
        // smart-cast. Example: three items plus a ticket give count 4, and position 3 binds the
        // ticket.
        val ticketCopy = ticket
        if(ticketCopy != null && i == itemCount - 1) {
            holder.bindTicket(ticketCopy,ticketListener)
        } else {
            when (val v = items[i]) {
                is LicenseCard -> holder.bindLicenseCard(v)
                is HeaderItem -> holder.bindHeader(v)
            }
        }
    }

    /**
     * The view type is a layout resource id from getItemViewType, so it is inflated directly.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): LicenseViewHolder {
        return LicenseViewHolder(parent.inflateLayout(i))
    }

    /**
     * Adds one extra row for the ticket card whenever ticket is non-null.
     */
    override fun getItemCount() = items.size + if(ticket == null) { 0 } else { 1 }

    /**
     * Returning layout ids keeps view type and layout as one value. The when over items has no
     * else, so it compiles only while LicenseCard and HeaderItem cover every MembershipListItem.
     */
    override fun getItemViewType(position:Int): Int {
        val ticketCopy = ticket
        return when {
            ticketCopy != null && position == itemCount - 1 -> R.layout.myaccount_acticket_card
            else ->
            when (items[position]) {
                is LicenseCard -> R.layout.myaccount_license_card
                is HeaderItem -> R.layout.myaccount_license_header
            }
        }
    }
}
