/*
 * Builds the fixed log text written when SKU details are queried.
 */
package com.prinovo.account

internal class LogQuerySkuDetails : () -> String {

    override fun invoke(): String {
        return "IAP: querySkuDetails"
    }
}
