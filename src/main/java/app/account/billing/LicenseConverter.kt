package app.account.billing

import com.prinovo.account.BackendLicenseInfo
import com.prinovo.account.IAPItemType
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseInfo
import com.prinovo.account.LicenseStore
import com.prinovo.account.LicenseType
import com.prinovo.account.PurchasePeriod
import com.prinovo.account.SpecialEvent

/**
 * This file holds a set of convenience functions to translate from / to
 * internal and external formats, the latter mostly concerning the backend.
 */
fun parsePurchasePeriod(input: String?): PurchasePeriod? {
    // Format is an integer followed by a unit letter, e.g. "1y" gives Year 1 and "3M" gives Month
    // 3.
    if(input == null)
        return null

    // extract last letter
    val unitChar = input.trim().lastOrNull() ?: return null

    // extract unit value
    val unitVal = input.dropLast(1).toIntOrNull() ?: return null

    // map chars to unit types
    return when {
        unitChar == 'y' || unitChar == 'Y' -> PurchasePeriod(PurchasePeriod.Unit.Year ,unitVal)
        unitChar == 'm' || unitChar == 'M' -> PurchasePeriod(PurchasePeriod.Unit.Month, unitVal)
        unitChar == 'd' || unitChar == 'D' -> PurchasePeriod(PurchasePeriod.Unit.Day, unitVal)
        unitChar == 'h' || unitChar == 'H' -> PurchasePeriod(PurchasePeriod.Unit.Hour, unitVal)
        // Minutes use 'i' because 'm' already means month.
        unitChar == 'i' || unitChar == 'I' -> PurchasePeriod(PurchasePeriod.Unit.Minute, unitVal)
        else ->   null
    }
}

/**
 * Converts the backend license info to our internal [LicenseInfo] type.
 */
fun BackendLicenseInfo.toLicenseInfo(): LicenseInfo? {
    // An unknown type drops the whole license.
    val licenseType = LicenseType.values().find { this.type == it.id } ?: return null
    val licenseStore = if (this.store != null) {
        // An unknown store drops the license, while a missing store becomes LicenseStore.None.
        LicenseStore.values().find { this.store == it.id } ?: return null
    } else {
        LicenseStore.None
    }

    // A missing valid flag counts as not valid.
    val licenseValid = this.valid ?: false
    val productId = this.productId ?: ""

    val autoRenewing = this.autoRenewing ?: false
    val orderNumber = this.orderNumber ?: ""

    // An unparsable period yields a null period, but the license is still kept.
    val purchasePeriod = parsePurchasePeriod(this.period)
    val licenseLabel = this.label ?: emptyMap()
    val details = this.details ?: emptyMap()
    val expiresUtc = this.expires

    // Unknown benefit ids are skipped and duplicates collapse in the set.
    val benefits = this.benefits?.mapNotNull { benefitId ->
        LicenseBenefit.values().find { benefitId == it.id }
    }?.toSet() ?: emptySet()

    val specialEvent = this.special_event?.run {
        // The event is kept only if its id, start and end are all present.
        if (eventId == null || eventStart == null || eventEnd == null) null else {
            SpecialEvent(eventId, eventStart, eventEnd, eventParams ?: emptyMap())
        }
    }

    return LicenseInfo(
            licenseValid, licenseType, licenseStore, productId, autoRenewing, orderNumber,
            purchasePeriod, licenseLabel, details, expiresUtc, benefits,
            specialEvent = specialEvent)
}

/**
 * Convert an IAPItemType enum entry to a LicenseType enum entry.
 */
fun IAPItemType.toLicenseType(): LicenseType? {
    return when(this) {
        IAPItemType.Subscription ->  LicenseType.Subscription
        IAPItemType.Pass -> LicenseType.Pass
        // Consumables grant no license.
        IAPItemType.Consumable -> null
        IAPItemType.Item ->  LicenseType.Promotional
    }
}

/**
 * Returns a bitmask from a list of LicenseBenefit enum entries.
 */
fun Iterable<LicenseBenefit>.toBenefitFlags(): Long {
    var flags = 0L
    // Example: benefits with flags 1 and 4 give 5. An empty list gives 0.
    this.forEach { flags = flags or it.flag }
    return flags
}
