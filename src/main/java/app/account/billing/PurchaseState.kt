package app.account.billing

import com.prinovo.account.AccountInfoSource
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseInfo
import com.prinovo.account.QueryState
import com.prinovo.account.SKUInfo

/**
 * Describes a current in-app purchase state. This state includes
 * the current licenses, active benefits and all the data about
 * available purchases.
 */
data class PurchaseState(
        /**
         * The activated benefits in the current state.
         */
        val activeBenefits: Set<LicenseBenefit> = emptySet(),

        /**
         * The activated licenses that are owned.
         */
        val activeLicenses: List<LicenseInfo> = emptyList(),

        /**
         * The available purchases.
         */
        val availablePurchases: List<AvailablePurchase> = emptyList(),

        /**
         * The current query state.
         */
        val queryState: QueryState = QueryState.None,

        /**
         * Is the account signed in or out?
         */
        val accountSignedIn: Boolean = false,

        /**
         * Are active licenses and available purchases cached or live
         * purchases?
         */
        val accountInfoSource: AccountInfoSource = AccountInfoSource.None,

        /**
         * The date when the user account was created.
         */
        val accountCreated: Long? = null,

        /**
         * The current errors of this state.
         */
        val errors: List<Throwable> = emptyList(),

        /**
         * Purchases that are still being performed.
         */
        val pendingPurchases: List<SKUInfo> = emptyList()
) {
    /**
     * The constructor defaults describe a signed-out state with no licenses, purchases or errors,
     * and QueryState.None.
     */
    companion object {
        /**
         * Create the default PurchaseState.
         */
        fun getDefault(): PurchaseState {
            // This returns whatever BillingManager2 currently holds, not a new instance built from
            // the constructor defaults. Callers may therefore receive live licenses and errors.
            return state
        }
    }
}
