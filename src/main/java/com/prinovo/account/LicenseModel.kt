package com.prinovo.account

import androidx.annotation.Keep

enum class LicenseType(val id: String) {
    Subscription("sub"),
    Pass("pass"),
    Promotional("promo"),
}

enum class LicenseStore(val id: String) {
    None(""),
    GooglePlayStore("googleplay"),
    AppleAppStore("appstore"),
}

/** What a license unlocks; [flag] is its bit in the flags that screens pass to each other. */
enum class LicenseBenefit(val id: String, val flag: Long) {
    RemoveWatermark("removeWatermark", 1L),
    PremiumFeatures("premiumFeatures", 2L),
    MemberEffects("memberEffects", 4L),
    InfiniteProjectSharing("infiniteProjectSharing", 8L),
    FutureMemberFeatures("futureMemberFeatures", 16L),
    ProjectPackageSharing("projectPackageSharing", 32L),
    AdvancedEasing("advancedEasing", 64L),
    LayerParenting("layerParenting", 128L),
    CameraObjects("cameraObjects", 256L);

    companion object {
        fun fromFlags(flags: Long): Set<LicenseBenefit> = values().filter { flags and it.flag != 0L }.toSet()

        fun allBenefits(): Set<LicenseBenefit> = values().toSet()

        /** The benefits a membership purchase gives. */
        fun purchaseBenefits(): List<LicenseBenefit> = values().toList()
    }
}

/** [count] of [unit], e.g. 1 Year. */
data class PurchasePeriod(val unit: Unit, val count: Int) {
    enum class Unit { Year, Month, Day, Hour, Minute }

    companion object {
        fun monthly() = PurchasePeriod(Unit.Month, 1)
        fun annual() = PurchasePeriod(Unit.Year, 1)
    }
}

/**
 * A license as the server grants it. [expires] is in milliseconds since the epoch, measured against
 * the server's clock; null means it does not expire.
 */
data class LicenseInfo(
    val valid: Boolean,
    val type: LicenseType,
    val store: LicenseStore,
    val productId: String,
    val autoRenewing: Boolean,
    val orderNumber: String,
    val period: PurchasePeriod?,
    val label: Map<String, String>,
    val details: Map<String, String>,
    val expires: Long?,
    val benefits: Set<LicenseBenefit>,
    val specialEvent: SpecialEvent? = null,
)

enum class QueryState { None, Busy, Success, Failed }

/** Where the account's licenses came from. */
enum class AccountInfoSource { None, Cache, Server }

@Keep
data class SKUTicket(val ticketType: TicketType, val count: Int, val denom: Int)

/** A product as the server offers it; the store's own details of it are in its SkuDetails. */
@Keep
data class SKUInfo(
    val sku: String,
    val type: IAPItemType,
    val can_purchase: Boolean = true,
    val main: Boolean = false,
    val trial_days: Int = 0,
    val period: String? = null,
    val default_priority: Int = 0,
    val special_offer: SpecialOffer? = null,
    val tickets: List<SKUTicket> = emptyList(),
)
