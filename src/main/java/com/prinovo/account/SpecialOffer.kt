/*
 * Holds an offer's expiry time with label and detail text keyed by string.
 */
package com.prinovo.account

data class SpecialOffer(
    val valid_until: Long,
    val offer_label: Map<String,String>,
    val offer_details: Map<String,String>)
