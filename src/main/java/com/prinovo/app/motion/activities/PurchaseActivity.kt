/*
 * Runs the purchase screen: it turns the billing state published to purchaseStateListener into
 * purchase options, lets the user pick one and returns the outcome through setResult. Each state
 * change hides every status view, then shows a spinner, an error panel or the option lists, and
 * rebuilds purchaseOptions, consumableOptions and ticketOptions before adjustPurchaseOptionsLayout
 * picks a selection. updateSelectedOption is the single place that records selectedOption and
 * syncs highlights, button text and the continue button's enabled state. animateFeatureExpansion
 * slides the ticket panel in and out and hides or shows the auto-scrolling feature strip.
 * Observers and auth listeners are registered in onCreate or onStart and removed in onDestroy or
 * onStop.
 */
package com.prinovo.app.motion.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.icu.text.DecimalFormat
import android.icu.text.NumberFormat
import android.icu.util.Currency
import android.icu.util.CurrencyAmount
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.BulletSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.account.BillingResponseCode
import com.prinovo.account.IAPItemType
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseManager
import com.prinovo.account.PurchasePeriod
import com.prinovo.account.QueryState
import com.prinovo.account.TicketType
import com.prinovo.account.initIap
import com.prinovo.account.launchBillingFlow
import com.prinovo.account.resetBilling
import com.prinovo.account.retryAllFailedIAPTasks
import com.prinovo.app.motion.error.AppError
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import com.prinovo.motioz.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.ads2.getCachedResponse
import app.account.billing.AccountManager
import app.account.billing.AvailablePurchase
import app.account.billing.BillingClientError
import app.account.billing.addObserver
import app.account.billing.BillingObserver
import app.account.billing.EffectIdSets
import app.account.billing.formatError
import app.account.billing.removeObserver
import app.account.billing.toBenefitFlags
import app.account.billing.PurchaseState
import app.core.doOnGlobalLayout
import app.feature.FeatureInfo
import app.feature.FeatureAdapter
import app.feature.FeatureMap as features
import app.features.featurePackages
import app.features.sumWatermarkRemovals
import app.localization.localized
import app.net.isNetworkConnected
import app.net.logDebug
import app.net.logVerbose
import app.preview.gesture.SpacingDecoration
import app.tickets.HiddenChangeListener
import app.tickets.TicketManager
import signin.checkNetworkAndSignIn
import signin.handleSignInResult

class PurchaseActivity : AppCompatActivity(), HiddenChangeListener {
    /**
     * A sign-in result is consumed by handleSignInResult and never reaches the superclass; any
     * other result falls through.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (handleSignInResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Pixels scrolled per tick of featureScrollRunnable. It is read lazily, so resources are only
     * touched once the activity exists.
     */
    private val scrollIncrement : Int by lazy { resources.getDimensionPixelSize(R.dimen.purchaseOptionAutoScrolIncrement) }

    /**
     * Benefits the caller asked for. When every one of them is active, the screen finishes with
     * RESULT_OK. If the intent carries no flags, onCreate falls back to all benefits.
     */
    private var benefits: Set<LicenseBenefit> = setOf()
    /**
     * Benefits active in the latest PurchaseState. They are returned to the caller by the
     * no-thanks button and by results that do not come from a subscription purchase.
     */
    private var ownedBenefits: Set<LicenseBenefit> = setOf()

    /**
     * Current choice. It is set only through updateSelectedOption, which ignores options not found
     * in ticketOptions and not equal to ticketOption.
     */
    private var selectedOption: PurchaseOption? = null
    /**
     * Options for the main list: those flagged main, or every option when none is.
     */
    private var purchaseOptions = listOf<PurchaseOption>()
    /**
     * Every option built from the last state, including NoThanks. updateSelectedOption checks
     * membership against this list.
     */
    private var ticketOptions = listOf<PurchaseOption>()
    /**
     * Options whose first ticket is RemoveWatermark, shown in the consumable list when
     * showTicketOption is on.
     */
    private var consumableOptions: List<PurchaseOption> = listOf()
    private var preselectedSku: String? = null
    private var slideOpen = false
    /**
     * Set just before a billing flow starts and cleared by itself on its first call, so one result
     * is handled per launch.
     */
    private var purchaseCallback: ((BillingResponseCode, AvailablePurchase) -> Unit)? = null
    /**
     * Makes the "no purchase options" dialog appear at most once per activity instance, however
     * many empty states arrive.
     */
    private var errorDialogShown = false
    private var showNoThanks = false
    private var defaultIsTicket = false
    /**
     * Built in onHiddenChanged while the user holds a watermark removal ticket; null otherwise.
     */
    private var ticketOption: PurchaseOption? = null
    private var showTicketOption = false

    /**
     * Does nothing unless the intent asked for ticket options. With a held ticket and a built
     * ticketOption, it shows the use-ticket panel instead of the consumable list, selects the
     * ticket and expands the panel. Otherwise it shows the consumable list, or hides and collapses
     * everything when there are no consumables.
     */
    private fun updateTicketLayout() {
        if(showTicketOption) {
            val hasTicket = TicketManager.instance.hasWatermarkRemoval()
            if(hasTicket && ticketOption != null) {
                findViewById<ConstraintLayout>(R.id.usePurchaseTicket).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.purchaseSelection).visibility = View.GONE
                findViewById<ImageButton>(R.id.purchase_feature_ctrl).visibility = View.VISIBLE
                // Selecting the ticket here makes the continue button return useTicket = true
                // without any billing flow.
                updateSelectedOption(ticketOption!!)
                animateFeatureExpansion(true)
                findViewById<ConstraintLayout>(R.id.usePurchaseTicket).setOnClickListener { view ->
                    ticketOption?.let {
                        view.isActivated = true
                        updateSelectedOption(it)
                    }
                }

            } else {
                if (consumableOptions.size > 0) {
                    findViewById<ConstraintLayout>(R.id.purchaseSelection).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.purchase_feature_ctrl).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.usePurchaseTicket).visibility = View.GONE

                    // A fresh adapter is installed on every call, so the current selection is
                    // applied again right after to restore its highlight.
                    findViewById<RecyclerView>(R.id.consumablePurchaseOptions).adapter = OptionListAdapter(consumableOptions) {
                        updateSelectedOption(it)
                    }
                    selectedOption?.let {
                        updateSelectedOption(it)
                    }
                } else {
                    findViewById<ConstraintLayout>(R.id.purchaseSelection).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.usePurchaseTicket).visibility = View.GONE
                    findViewById<ImageButton>(R.id.purchase_feature_ctrl).visibility = View.INVISIBLE
                    animateFeatureExpansion(false)
                }

                // The held ticket is gone but was still selected, so the selection moves to the
                // option with the highest defaultPriority. Options without a purchase count as 0,
                // and maxByOrNull keeps the first of equal maxima.
                if(selectedOption?.optionType == PurchaseOptionType.UseTicket && ticketOptions.size > 0){
                    updateSelectedOption(ticketOptions.maxByOrNull { it.availablePurchase?.defaultPriority ?: 0 } ?: ticketOptions.first())
                }
            }
        }
    }

    /**
     * Rebuilds the main option list and the ticket section from the current fields, then decides
     * the selection. An existing selection wins. Otherwise, in order, it takes the last consumable
     * when defaultIsTicket is set, then an option whose SKU equals preselectedSku, then the
     * adapter's selected position. onCreate calls it once with empty lists, which hides the
     * continue button.
     */
    private fun adjustPurchaseOptionsLayout() {
        logDebug { "adjustPurchaseOptionsLayout:IN" }

        val options = purchaseOptions

        findViewById<RecyclerView>(R.id.purchaseOptions).adapter = PurchaseOptionAdapter(options) {
            updateSelectedOption(it)
        }

        // Continue is invisible while no main option exists, for example before billing data
        // arrives.
        findViewById<Button>(R.id.continueButton).visibility = if(options.isEmpty()) View.INVISIBLE else View.VISIBLE

        updateTicketLayout()

        // Show "no thanks" button
        if(showNoThanks){
            findViewById<LinearLayout>(R.id.overridePurchase).visibility = View.VISIBLE
            // The no-thanks row selects the NoThanks entry appended to the options in
            // purchaseStateListener. The click does nothing when that entry was not added.
            findViewById<LinearLayout>(R.id.overridePurchase).setOnClickListener { view ->
                ticketOptions.firstOrNull { it.optionType == PurchaseOptionType.NoThanks }?.let {
                    view.isActivated = true;
                    updateSelectedOption(it)
                    if (showTicketOption) {
                        animateFeatureExpansion(true)
                    }
                }
            }
        }else {
            findViewById<LinearLayout>(R.id.overridePurchase).visibility = View.INVISIBLE
        }

        // Consumables are matched against preselectedSku only when the ticket section is shown.
        // Blank SKUs never match.
        val tickets = if(showTicketOption) consumableOptions else listOf()
        val overrideOption = preselectedSku?.let { tsku ->
                (tickets + purchaseOptions).firstOrNull {
                    val sku = it.availablePurchase?.sku
                    sku.isNullOrBlank().not() && sku == tsku
                }
            }

        when {
            // When the caller wants tickets by default, the last consumable in list order is
            // chosen before any preselected SKU is considered.
            selectedOption == null  && defaultIsTicket && consumableOptions.size > 0 -> {
                updateSelectedOption(consumableOptions.last())
            }
            selectedOption == null && overrideOption != null -> {
                updateSelectedOption(overrideOption)
            }
            selectedOption == null && options.isNotEmpty() -> {
                val adapter = findViewById<RecyclerView>(R.id.purchaseOptions).adapter as PurchaseOptionAdapter
                // Uses whatever position the freshly built adapter reports as selected.
                updateSelectedOption(options[adapter.selectedPosition])
            }
            // Re-applies the existing selection so the newly created adapters highlight it.
            selectedOption != null -> updateSelectedOption(selectedOption!!)
            else -> {
                logDebug { "adjustPurchaseOptionsLayout:Did not update" }
            }
        }
    }

    /**
     * Receives each billing state. It finishes as soon as all requested benefits are active;
     * otherwise it resets every status view and redraws for the query state. A non-empty state
     * maps each available purchase to a PurchaseOption, annotates annual and multi-ticket prices,
     * and splits the result into the three option lists.
     */
    private val purchaseStateListener = object: BillingObserver {
        override fun onPurchaseStateChanged(purchaseState: PurchaseState) {
            initIap()
            ownedBenefits = purchaseState.activeBenefits
            logDebug { "onPurchaseStateChanged :: $purchaseState" }
            // With benefits empty this check would pass at once, but onCreate always fills
            // benefits before the observer is added.
            if(benefits.all { it in purchaseState.activeBenefits }) {
                // The result carries all active benefits as flags, not just the requested ones.
                // Pending SKUs are cleared before finishing.
                setResult(Activity.RESULT_OK, Intent().putExtra("benefits", purchaseState.activeBenefits.toBenefitFlags()))
                LicenseManager.instance.clearPendingSkus()
                finish()
                return
            }

            // UPDATE UI

            findViewById<TextView>(R.id.purchaseErrorTitle).visibility = View.INVISIBLE
            // Every status view is hidden first, so each branch below only turns on what it needs.
            // Nothing stays visible from an earlier state.
            findViewById<TextView>(R.id.purchaseErrorSubtitle).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.purchaseErrorMessage).visibility = View.INVISIBLE
            findViewById<Button>(R.id.getHelpButton).visibility = View.INVISIBLE
            findViewById<ProgressBar>(R.id.progressBar2).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.purchaseOptions).visibility = View.INVISIBLE
            findViewById<Button>(R.id.continueButton).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.overridePurchase).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.purchase_feature_ctrl).visibility = View.INVISIBLE
            findViewById<Button>(R.id.best_ignore_button).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.usePurchaseTicket).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.purchaseSelection).visibility = View.GONE

            val state = purchaseState.queryState

            when (state) {
                QueryState.None,QueryState.Busy-> {
                    findViewById<ProgressBar>(R.id.progressBar2).visibility=View.VISIBLE
                }
                QueryState.Failed -> {
                    findViewById<TextView>(R.id.purchaseErrorTitle).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.purchaseErrorSubtitle).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.purchaseErrorMessage).visibility = View.VISIBLE
                    findViewById<Button>(R.id.getHelpButton).visibility = View.VISIBLE
                    findViewById<Button>(R.id.best_ignore_button).visibility = if(showNoThanks) View.VISIBLE else View.GONE

                    // The installed Play Store's label is used in the failure text. When the
                    // package is missing, the literal "Play Store" is used instead.
                    val playStore = try {
                        packageManager.getApplicationInfo("com.android.vending", PackageManager.GET_META_DATA)?.let { packageManager.getApplicationLabel(it) }
                    } catch (e: PackageManager.NameNotFoundException) {
                        null
                    }

                    findViewById<TextView>(R.id.purchaseErrorSubtitle).text = resources.getString(R.string.pstask_fail_message, playStore ?: "Play Store")
                    findViewById<TextView>(R.id.purchaseErrorMessage).text =  purchaseState.formatError(this@PurchaseActivity)

                }
                else -> {
                    findViewById<RecyclerView>(R.id.purchaseOptions).visibility =
                        View.VISIBLE
                    findViewById<Button>(R.id.continueButton).visibility =
                        View.VISIBLE

                    // Item purchases are dropped. Consumables are kept only if their tickets grant
                    // at least one watermark removal. Subscriptions are kept only for monthly or
                    // annual periods. Passes are kept only when they have a period.
                    val opts = purchaseState.availablePurchases.mapNotNull {
                        when (it.itemType) {
                            IAPItemType.Item -> {
                                null
                            }
                            IAPItemType.Consumable -> {
                                // The removal count becomes the option text via timesText, e.g. 3
                                // gives the three_times string.
                                val remov = it.tickets.sumWatermarkRemovals()
                                if (remov <= 0) {
                                    null
                                } else {
                                    PurchaseOption(
                                        PurchaseOptionType.Consumable,
                                        timesText(remov),
                                        it.isMain,
                                        it.price,
                                        availablePurchase = it,
                                        tickets = it.tickets
                                    )
                                }
                            }
                            IAPItemType.Subscription -> {
                                when (it.period) {
                                    PurchasePeriod.monthly() -> {
                                        PurchaseOption(
                                            PurchaseOptionType.Subscription,
                                            resources.getString(R.string.monthly_plan),
                                            it.isMain,
                                            resources.getString(R.string.monthly_price, it.price),
                                            availablePurchase = it
                                        )
                                    }
                                    PurchasePeriod.annual() -> {
                                        val priceMonthly = it.priceAmountMicros / 12 / 1000000.0
                                        val formatted = formatPrice(priceMonthly, it.priceCurrencyCode)
                                        PurchaseOption(
                                            PurchaseOptionType.Subscription,
                                            resources.getString(R.string.annual_plan),
                                            it.isMain,
                                            resources.getString(R.string.yearly_price, it.price),
                                            availablePurchase = it
                                        )
                                    }
                                    else -> {
                                        null
                                    }
                                }
                            }
                            IAPItemType.Pass -> {
                                // A pass without a period becomes null and is dropped by
                                // mapNotNull. Otherwise the period count picks the plural form and
                                // fills it, e.g. count 7 with Unit.Day gives the seven-day pass
                                // string.
                                it.period?.let { period ->
                                    val unit =
                                        when (period.unit) {
                                            PurchasePeriod.Unit.Year -> R.plurals.n_year_pass
                                            PurchasePeriod.Unit.Month -> R.plurals.n_month_pass
                                            PurchasePeriod.Unit.Day -> R.plurals.n_day_pass
                                            PurchasePeriod.Unit.Hour -> R.plurals.n_hour_pass
                                            PurchasePeriod.Unit.Minute -> R.plurals.n_minute_pass
                                        }
                                    PurchaseOption(
                                        PurchaseOptionType.Pass,
                                        resources.getQuantityString(
                                            unit,
                                            period.count,
                                            period.count
                                        ),
                                        it.isMain,
                                        it.price,
                                        availablePurchase = it
                                    )
                                }
                            }
                        }
                    }

                    // The NoThanks entry has no availablePurchase, so choosing it and pressing
                    // continue returns a result without billing.
                    val os = (opts + if (showNoThanks) listOf(
                        PurchaseOption(
                            PurchaseOptionType.NoThanks,
                            main = false,
                            text = resources.getString(R.string.no_thanks_show_watermark)
                        )
                    ) else listOf())
                    val options = os.toMutableList();

                    // Special handling tick calculation:
                    // -> The annual subscription shows its price as a share of twelve monthly payments, or "best value" when that can't be computed
                    // -> Scale the prices for consumables by first checking a single tick price and scale that for the other consumable prices.

                    val monthly = options.firstOrNull {
                        it.availablePurchase?.let {
                            it.itemType == IAPItemType.Subscription && it.period == PurchasePeriod.monthly()
                        } ?: false
                    }?.availablePurchase?.priceAmountMicros
                    val annualOption = options.firstOrNull {
                        it.availablePurchase?.let {
                            it.itemType == IAPItemType.Subscription && it.period == PurchasePeriod.annual()
                        } ?: false
                    }
                    val annual = annualOption?.availablePurchase?.priceAmountMicros
                    // Needs both a monthly and an annual subscription. The annual entry is
                    // replaced in place by a copy whose originText is twelve monthly payments and
                    // whose discountRate is filled with the annual price as a whole percent of
                    // that. E.g. monthly 5,000,000 micros and annual 48,000,000 micros: twelve
                    // months cost 60.0, 48 / 60 * 100 gives 80, and originText is 60.0 in the
                    // annual currency.
                    if (annualOption != null && annualOption.availablePurchase != null && monthly != null && annual != null) {
                        val currency = annualOption.availablePurchase.priceCurrencyCode
                        val yearCost = annual / 1000000.0
                        val monthCost = (monthly / 1000000.0)
                        val monthlyYearCost = monthCost * 12
                        val annualMonthlyFormatted = formatPrice(monthlyYearCost, currency)
                        val idx = options.indexOf(annualOption);
                        options.removeAt(idx)

                        options.add(
                            idx,
                            annualOption.copy(
                                discountRate = String.format(resources.getString(R.string.save_per_best_value), (yearCost / monthlyYearCost * 100).toInt()),
                                originText = annualMonthlyFormatted
                            )
                        )
                    } else if (annualOption != null) {
                        // Without a monthly price, the annual entry is only labelled with the
                        // best_value string, still at its original index.
                        val idx = options.indexOf(annualOption);
                        options.removeAt(idx)
                        options.add(idx, annualOption.copy(discountRate = resources.getString(R.string.best_value)))
                    }

                    // Uses the first option with exactly one removal as the unit price. Each
                    // option with more removals gets originText equal to that unit price times its
                    // count. E.g. a 1,000,000 micros single and a 5-removal pack give 5.0 in the
                    // pack's currency.
                    val oneTick = options.firstOrNull { it.tickets.sumWatermarkRemovals() == 1 }
                    val oneTickPrice = oneTick?.availablePurchase?.priceAmountMicros
                    if (oneTickPrice != null) {
                        // filter returns a separate list, so removing and adding inside forEach is
                        // allowed. Each rewritten consumable is appended, so it moves to the end
                        // of options.
                        options.filter { it.tickets.sumWatermarkRemovals() > 1 }.forEach {
                            val cur = it.availablePurchase ?: return@forEach
                            val ticks = it.tickets.sumWatermarkRemovals().takeIf { it > 0 } ?: return@forEach;
                            val newPrice = oneTickPrice / 1000000.0 * ticks;
                            val newText = formatPrice(newPrice, cur.priceCurrencyCode)
                            options.remove(it)
                            options.add(it.copy(originText = newText))
                        }
                    }

                    // These assignments must happen before adjustPurchaseOptionsLayout, which
                    // reads them and checks selections against ticketOptions.
                    purchaseOptions = options.filter { it.main }.toList()
                    consumableOptions = options.filter { it.tickets.isNotEmpty() && it.tickets.first().ticketType == TicketType.RemoveWatermark }
                    ticketOptions = options.toList()

                    // When no option is flagged main, the main list shows everything, NoThanks
                    // included.
                    if (purchaseOptions.isEmpty()) {
                        purchaseOptions = ticketOptions
                    }

                    if (purchaseOptions.isEmpty() && !errorDialogShown) {
                        // Each error becomes its BillingClientError code, or
                        // AppError.IAPException's code for any other error type, joined with
                        // commas.
                        val codes = purchaseState.errors.joinToString(",") { (it as? BillingClientError)?.code?.toString() ?: AppError.IAPException.code.toString() }

                        AlertDialog.Builder(this@PurchaseActivity)
                            .setTitle("Error ${"Loading Purchase Options"}")
                            .setMessage("No valid purchase options available." + "\n\nError#33:" + codes)
                            .setPositiveButton(R.string.close_button) { dialog, which ->
                                dialog.dismiss()
                            }
                            .create()
                            .show()

                        errorDialogShown = true
                    }

                    // When remote config asks for an open slide, the ticket panel expands on each
                    // loaded state. It still only does so while ticket options are shown.
                    if (slideOpen) animateFeatureExpansion(true)
                    adjustPurchaseOptionsLayout()
                }
            }
        }

    }

    /**
     * Formats a major-unit amount in the given ISO currency with the default locale's currency
     * format. Android N and later use ICU with a CurrencyAmount; older versions use java.text.
     * Currency.getInstance throws on an unknown code.
     */
    private fun formatPrice(price: Double, currencyCode: String) = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val currency = Currency.getInstance(currencyCode)
        (DecimalFormat.getCurrencyInstance() as NumberFormat).apply {
            setCurrency(currency)
        }.format(CurrencyAmount(price, currency))
    } else {
        val currency = java.util.Currency.getInstance(currencyCode)
        java.text.DecimalFormat.getCurrencyInstance().apply {
            setCurrency(currency)
        }.format(price)
    }


    /**
     * Counts 1, 3 and 5 have their own strings. Any other count uses the n_times plural with the
     * count as its argument.
     */
    private fun timesText(v: Int) = when (v) {
        1 -> resources.getString(R.string.one_time)
        3 -> resources.getString(R.string.three_times)
        5 -> resources.getString(R.string.five_times)
        else -> resources.getQuantityString(R.plurals.n_times, v, v)
    }

    /**
     * Self-rescheduling ticker: each run scrolls the feature strip one step and posts itself
     * again. onPause removes it and onResume restarts it.
     */
    private val featureScrollRunnable = Runnable {
        autoScrollFeatures()
    }

    private fun autoScrollFeatures() {

        logVerbose { "featureScroller : ${Integer.toHexString(featureScrollRunnable.hashCode())}" }

        // Removing pending callbacks first keeps one chain alive even when the runnable is posted
        // again from onResume. The next run comes about 15 ms later on an animation frame.
        findViewById<RecyclerView>(R.id.purchase_features).removeCallbacks(featureScrollRunnable)
        findViewById<RecyclerView>(R.id.purchase_features).postOnAnimationDelayed(featureScrollRunnable, 15L)
        findViewById<RecyclerView>(R.id.purchase_features).scrollBy(scrollIncrement, 0)


    }

    /**
     * Reads the intent flags and remote config, builds the feature strip and wires every button.
     * It then starts the billing refresh. The listener is registered before resetBilling, so any
     * state published after that call is received.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_ver2)
        FirebaseAnalytics.getInstance(this).logEvent("iap_purchase_screen", null)

        findViewById<TextView>(R.id.purchase_term).setOnClickListener {

            val findfooter = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.videoapp.example/sub"))
            startActivity(findfooter)
        }

        // A blank remote value is stored as null, so no SKU is preselected.
        preselectedSku = FirebaseRemoteConfig.getInstance().getString("").takeIf { it.isNullOrBlank().not() }
        slideOpen = FirebaseRemoteConfig.getInstance().getBoolean("iap_slide_open")
        showTicketOption = this.intent?.getBooleanExtra("showTicketOption", false) == true;
        showNoThanks = this.intent?.getBooleanExtra("showNoThanks", false) == true
        defaultIsTicket = this.intent?.getBooleanExtra("defaultIsTicket", false) == true;
        // The extra is a bit set decoded by LicenseBenefit.fromFlags. A missing extra decodes from
        // 0L, and an empty set then widens to all benefits.
        benefits = LicenseBenefit.fromFlags(this.intent?.getLongExtra("benefits", 0L) ?: 0L)
        if(benefits.isEmpty()) benefits = LicenseBenefit.allBenefits()

        findViewById<ImageButton>(R.id.close).setOnClickListener {
            finish()
        }

        val featuresKeysRaw : String = FirebaseRemoteConfig.getInstance().getString("iap_feature_list")
        // Keys may be separated by commas or spaces, and blank pieces are dropped. An empty result
        // falls back to featurePackages.
        val featuresKeys = featuresKeysRaw.trim().split(',', ' ').mapNotNull {
            val trimmed = it.trim()
            if (trimmed.isNotBlank()) {trimmed} else null
        }.takeIf{ it.isNotEmpty() } ?: featurePackages

        val featuresList = featuresKeys.map {
            val staticFeature = features.get(it)
            val visualFeature = visualEffectById(it)
            // A static entry without a label resource takes its label and membersOnly flag from
            // the visual effect of the same id but keeps its own icon. An effect with no static
            // entry gets the effect thumbnail as icon. Ids matching neither are dropped.
            if (staticFeature != null && staticFeature.labelRes == 0 && visualFeature != null) {
                FeatureInfo(
                    label = visualFeature.localizedStrings.localized(this, visualFeature.name),
                    icon = staticFeature.icon,
                    membersOnly = visualFeature.id in EffectIdSets.ids
                )
            } else if (staticFeature != null) {
                staticFeature
            } else {
                visualFeature?.let { ve -> FeatureInfo(
                    label = ve.localizedStrings.localized(this, ve.name),
                    icon = ve.thumbnail!!.let { uri -> toAssetUri(uri) },
                    membersOnly = ve.id in EffectIdSets.ids
                ) }
            }
        }.filterNotNull()

        val lgM = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.purchase_features).layoutManager = lgM
        findViewById<RecyclerView>(R.id.purchase_features).adapter = FeatureAdapter(featuresList, R.layout.purchase_feature)
        val extraP = resources.getDimensionPixelOffset(R.dimen.margin_10dp)
        findViewById<RecyclerView>(R.id.purchase_features).addItemDecoration(SpacingDecoration(extraP, extraP, 0, 0))
        // Posted so the jump happens after the RecyclerView is attached and laid out.
        findViewById<RecyclerView>(R.id.purchase_features).post {
            // Start in the middle so the feature list can scroll in both directions
            lgM.scrollToPosition(Int.MAX_VALUE / 2)
        }

        findViewById<RecyclerView>(R.id.purchaseOptions).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.purchaseOptions).adapter = PurchaseOptionAdapter(listOf(), null)
        adjustPurchaseOptionsLayout()



        findViewById<Button>(R.id.best_ignore_button).setOnClickListener {
            //Ignore
            FirebaseAnalytics.getInstance(this).logEvent("iap_click_no_thanks", null)
            // No thanks returns the benefits owned now, not the requested ones.
            setResult(Activity.RESULT_OK, Intent().putExtra("benefits", ownedBenefits.toBenefitFlags()))
            finish()
        }

        findViewById<Button>(R.id.getHelpButton).setOnClickListener {
            //Retry

            FirebaseAnalytics.getInstance(this).logEvent("iap_click_retry", null)
            // Retry re-runs the billing reset, and purchaseStateListener redraws from the states
            // it publishes.
            resetBilling()
        }

        findViewById<Button>(R.id.continueButton).setOnClickListener {
            // updateSelectedOption shows the sign_in text for a consumable while the user is
            // signed out, so the button label decides whether this click signs in or buys.
            if (findViewById<Button>(R.id.continueButton).text == resources.getString(R.string.sign_in)) {
                checkNetworkAndSignIn()
                return@setOnClickListener
            }

            //Buy

            val purchase = selectedOption?.availablePurchase
            // Options without a purchase (NoThanks, UseTicket) skip billing and return at once.
            // useTicket is true only for the ticket option.
            val isTicket = selectedOption?.optionType == PurchaseOptionType.UseTicket
            if (purchase != null) {
                // On success with defaultIsTicket the screen closes without setting a result. A
                // successful consumable returns useTicket = true. Other outcomes, including
                // subscription success, leave the screen open; those finish through
                // purchaseStateListener once the benefits are active.
                purchaseCallback = { br, ap ->
                    purchaseCallback = null
                    if(defaultIsTicket && br == BillingResponseCode.Success) {
                        finish()
                    } else if (ap.itemType == IAPItemType.Consumable && br == BillingResponseCode.Success) {
                        setResult(Activity.RESULT_OK, Intent().apply {
                            putExtra("benefits", ownedBenefits.toBenefitFlags())
                            putExtra("useTicket", true)
                        })
                        finish()
                    }
                }

                purchase.launchBillingFlow(this, purchaseCallback)
            } else {
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("benefits", ownedBenefits.toBenefitFlags())
                    putExtra("useTicket", isTicket)
                })
                finish()
            }
        }

        if (getCachedResponse().allowAds){
            // Each line of the subtitle gets a bullet whose radius equals the subtitle's text size
            // in pixels. indexOf finds the first occurrence of each line.
            val text = resources.getString(R.string.purchase_subtitle_4).replace("","")
            val texts = text.split("\n")
            val bulletRadius = findViewById<TextView>(R.id.purchase_subtitle).textSize * 1f;

            val ss = SpannableString(text)
            texts.forEach {
                val i1 = text.indexOf(it)
                val i2 = i1 + it.length
                ss.setSpan(BulletSpan(bulletRadius.toInt()), i1, i2, 0)
            }
            findViewById<TextView>(R.id.purchase_subtitle).text  = ss
        }else{
            findViewById<TextView>(R.id.purchase_subtitle).text  = resources.getString(R.string.purchase_subtitle)
        }


        findViewById<ImageButton>(R.id.purchase_feature_ctrl).setOnClickListener {
            animateFeatureExpansion()
        }

        findViewById<RecyclerView>(R.id.consumablePurchaseOptions).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        findViewById<View>(R.id.rootView).setOnTouchListener { v, event ->
            // Consume every touch on the root view
            return@setOnTouchListener true
        }

        //Buy
        retryAllFailedIAPTasks()
        // Purchases are restored and failed tasks retried before the observer attaches, so the
        // first states drawn already reflect them.
        LicenseManager.instance.restorePurchases()
        addObserver(purchaseStateListener)
        resetBilling()

        // With r = false the open happens without animation. The call still waits for layout and
        // for ticket options to be shown.
        if (slideOpen) animateFeatureExpansion(true, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the observer stops state changes from touching views of a destroyed activity.
        removeObserver(purchaseStateListener)
    }

    override fun onPause() {
        logVerbose { "onPause:featureScroller : ${Integer.toHexString(featureScrollRunnable.hashCode())}" }

        super.onPause()
        findViewById<RecyclerView>(R.id.purchase_features).removeCallbacks(featureScrollRunnable)
    }

    override fun onResume() {
        logVerbose { "onResume:featureScroller : ${Integer.toHexString(featureScrollRunnable.hashCode())}" }

        super.onResume()
        LicenseManager.instance.scheduleLicenseRefresh()
        // Posting starts the self-rescheduling scroll once the view can run it.
        findViewById<RecyclerView>(R.id.purchase_features).post(featureScrollRunnable)

    }

    override fun onStart() {
        super.onStart()
        // The auth listeners and the ticket listener are paired with onStop, so they live only
        // while the screen is visible.
        FirebaseAuth.getInstance().addAuthStateListener(AccountManager::onAuthStateChanged)
        FirebaseAuth.getInstance().addAuthStateListener(TicketManager.instance::subscribe)
        TicketManager.instance.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        FirebaseAuth.getInstance().removeAuthStateListener(AccountManager::onAuthStateChanged)
        FirebaseAuth.getInstance().removeAuthStateListener(TicketManager.instance::subscribe)
        TicketManager.instance.removeListener(this)
    }

    private fun toAssetUri(uri: Uri): Uri {
        return if (uri.scheme == "file") {
            if (uri.pathSegments.firstOrNull() == "android_asset") {
                uri.buildUpon().scheme("asset").path(uri.pathSegments.drop(1).joinToString("/")).build()
            } else {
                uri
            }
        } else {
            uri
        }
    }

    /**
     * Animators still running. Each new expansion or collapse cancels them first, so two margin
     * animations never fight.
     */
    private val runningAnimators = mutableSetOf<Animator>()
    private var featureExpanded = false

    /**
     * q is the target state (expanded when true; the default toggles) and r chooses animation over
     * an instant jump. Expanding raises purchase_root's bottom margin to the holder's height plus
     * 15dp margin and hides the feature strip. Collapsing drops the margin to 0 and fades the
     * strip back in.
     */
    private fun animateFeatureExpansion(q: Boolean = !featureExpanded, r : Boolean = true) {
        // Wait for layout when the holder has no height yet
        if (findViewById<RelativeLayout>(R.id.acTicketViewHolder).height < 1) {
            // Until the holder has a height there is nothing to size the margin from, so the call
            // is retried after the next global layout.
            findViewById<RelativeLayout>(R.id.acTicketViewHolder).doOnGlobalLayout {
                animateFeatureExpansion(q, r)
            }
            return
        }

        // Expansion is refused unless ticket options are shown. A request for the current state is
        // a no-op.
        if (q && !showTicketOption) return;
        if (q == featureExpanded) return;
        runningAnimators.forEach {
            it.cancel()
        }
        runningAnimators.clear()

        val holderp = findViewById<ConstraintLayout>(R.id.purchase_root).layoutParams as ViewGroup.MarginLayoutParams
        if(!featureExpanded) {
            featureExpanded = true
            val tMargin = resources.getDimensionPixelSize(R.dimen.margin_15dp)
            val featureHeight = resources.getDimensionPixelOffset(R.dimen.purchase_feature_height)
            val va = ValueAnimator.ofInt(holderp.bottomMargin, findViewById<RelativeLayout>(R.id.acTicketViewHolder).height + tMargin)
            // Overshoot lets the panel bounce slightly past its target before settling.
            va.interpolator = OvershootInterpolator()
            va.duration = if(r) 300 else 0
            va.addUpdateListener {
                holderp.bottomMargin = it.animatedValue as Int
                findViewById<ConstraintLayout>(R.id.purchase_root).requestLayout()
            }
            va.addListener(object : AnimatorListenerAdapter() {

        // Cancelling an animator also ends it, so this runs for cancelled animators too. It
        // removes the animator from the running set and points the toggle arrow for the expanded
        // state.
        override fun onAnimationEnd(animation: Animator?) {
                    if(animation == null) return
                    runningAnimators.let {
                        if(it.contains(animation)) {
                            runningAnimators.remove(animation)
                        }
                    }
                    findViewById<ImageButton>(R.id.purchase_feature_ctrl).rotation = 0f
                }
            })
            runningAnimators.add(va)
            va.start()
            findViewById<RecyclerView>(R.id.purchase_features).visibility = View.GONE
            findViewById<RecyclerView>(R.id.purchase_features).alpha = 0f
        } else {
            featureExpanded = false;
            // Collapse animates from the current margin, so a collapse that interrupts an
            // expansion continues from where it stopped.
            val va = ValueAnimator.ofInt(holderp.bottomMargin, 0)
            va.interpolator = AccelerateDecelerateInterpolator()
            va.duration = if(r) 200 else 0
            va.addUpdateListener {
                holderp.bottomMargin = it.animatedValue as Int
                findViewById<ConstraintLayout>(R.id.purchase_root).requestLayout()
            }
            va.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    if(animation == null) return
                    runningAnimators.let {
                        if(it.contains(animation)) {
                            runningAnimators.remove(animation)
                        }
                    }
                    findViewById<ImageButton>(R.id.purchase_feature_ctrl).rotation = 180f

                }
            })
            runningAnimators.add(va)
            va.start()
            val featureHeight =  resources.getDimensionPixelOffset(R.dimen.purchase_feature_height)
            findViewById<RecyclerView>(R.id.purchase_features).visibility = View.VISIBLE
            // The fade is delayed 100 ms so the strip appears while the margin is still shrinking.
            // The end action pins alpha at exactly 1.
            findViewById<RecyclerView>(R.id.purchase_features).animate().alpha(1.0f).setDuration(200).setStartDelay(100).withEndAction {
                findViewById<RecyclerView>(R.id.purchase_features).alpha = 1f
            }
        }
    }

    /**
     * Ignores any option not equal to an entry of ticketOptions or to ticketOption. It highlights
     * the option in whichever list holds it and clears the other list's highlight. It sets the
     * continue label to sign in or continue, and shows the offline or pending-purchase notice when
     * one applies. Both lists' adapters are checked by type, so calls made before they are
     * installed just skip that list.
     */
    private fun updateSelectedOption(option: PurchaseOption) {
        if (!ticketOptions.contains(option) && option != ticketOption) {
            return;
        }
        logDebug { "updateSelectedOption" }
        selectedOption = option
        findViewById<RecyclerView>(R.id.purchaseOptions).adapter.let { adapter ->
            if(adapter is PurchaseOptionAdapter) {
                // Only subscriptions live in the main list. Any other type clears its highlight
                // and hides textView47.
                if(option?.optionType != PurchaseOptionType.Subscription) {
                    adapter.selectedPosition = -1
                    adapter.notifyDataSetChanged()
                    findViewById<TextView>(R.id.textView47).visibility = View.INVISIBLE
                } else {
                    val index = adapter.options.indexOf(option)
                    if(index != adapter.selectedPosition) {
                        adapter.selectedPosition = index
                        adapter.notifyDataSetChanged()
                    }
                    findViewById<TextView>(R.id.textView47).visibility = View.VISIBLE
                }
            }
        }

        findViewById<RecyclerView>(R.id.consumablePurchaseOptions).adapter.let { adapter ->
            if(adapter is OptionListAdapter) {
                if(option?.optionType != PurchaseOptionType.Consumable) {
                    adapter.selectedPosition = -1;
                    adapter.notifyDataSetChanged()
                    findViewById<Button>(R.id.continueButton).text = resources.getString(R.string.button_continue)
                    findViewById<TextView>(R.id.signIn_desc).visibility = View.INVISIBLE;
                    findViewById<TextView>(R.id.purchase_term).visibility = View.VISIBLE;
                } else {
                    val index = adapter.options.indexOf(option)
                    if(index != adapter.selectedPosition) {
                        adapter.selectedPosition = index
                        adapter.notifyDataSetChanged()
                    }
                    // Buying a consumable requires a signed-in account. The label switch is what
                    // the continue click checks.
                    if(!AccountManager.isSignedIn()) {
                        findViewById<Button>(R.id.continueButton).text = resources.getString(R.string.sign_in)
                        findViewById<TextView>(R.id.signIn_desc).visibility = View.VISIBLE;
                        findViewById<TextView>(R.id.purchase_term).visibility = View.INVISIBLE;
                    } else {
                        findViewById<Button>(R.id.continueButton).text = resources.getString(R.string.button_continue)
                        findViewById<TextView>(R.id.signIn_desc).visibility = View.INVISIBLE;
                        findViewById<TextView>(R.id.purchase_term).visibility = View.VISIBLE;
                    }

                    // Choosing a consumable always opens the ticket panel, within the limits of
                    // animateFeatureExpansion.
                    animateFeatureExpansion(true);
                }
            }
        }


        findViewById<LinearLayout>(R.id.overridePurchase).isActivated = option?.optionType == PurchaseOptionType.NoThanks;
        findViewById<ConstraintLayout>(R.id.usePurchaseTicket).also {
            it.isActivated = option?.optionType == PurchaseOptionType.UseTicket;
        }

        // The expand toggle is disabled while a consumable or the ticket is selected.
        findViewById<ImageButton>(R.id.purchase_feature_ctrl).isEnabled = option?.optionType != PurchaseOptionType.Consumable && option?.optionType != PurchaseOptionType.UseTicket
        // Using a ticket offline is blocked: the offline notice shows and continue is disabled but
        // left at full opacity.
        if (!isNetworkConnected(this@PurchaseActivity) && findViewById<ConstraintLayout>(R.id.usePurchaseTicket).isActivated) {
            //offline
            findViewById<TextView>(R.id.textView405).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textView47).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.deferred_termination).visibility = View.INVISIBLE
            findViewById<Button>(R.id.continueButton).isEnabled = false
            findViewById<Button>(R.id.continueButton).alpha = 1f

        } else if (PurchaseState.getDefault().pendingPurchases.isNotEmpty() ) {
            findViewById<TextView>(R.id.textView405).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.textView47).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.deferred_termination).visibility = View.VISIBLE
            findViewById<Button>(R.id.continueButton).isEnabled = false
            findViewById<Button>(R.id.continueButton).alpha = 0.2f

        } else {
            findViewById<TextView>(R.id.textView405).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.deferred_termination).visibility = View.INVISIBLE
            findViewById<Button>(R.id.continueButton).isEnabled = true
            findViewById<Button>(R.id.continueButton).alpha = 1f
        }



    }

    /**
     * Called by TicketManager while this activity listens (onStart to onStop). The ticket option
     * is rebuilt from the current skuTicket, or cleared, and the ticket section redrawn each time.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        val ti = TicketManager.instance;
        if(ti.hasWatermarkRemoval()) {
            val tickets = listOfNotNull(ti.skuTicket)
            ticketOption = PurchaseOption(PurchaseOptionType.UseTicket, text = resources.getString(R.string.use_watermark_removal_ticket), tickets = tickets)
            updateTicketLayout()
        } else {
            ticketOption = null;
            updateTicketLayout()
        }

    }

}
