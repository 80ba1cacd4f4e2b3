/*
 * Sealed root of purchase outcomes, with Unset as the case where no status is set.
 */
package app.account.billing

sealed class PurchaseStatus {
    object Unset : PurchaseStatus()
}
