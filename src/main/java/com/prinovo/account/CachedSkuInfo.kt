/*
 * Wraps a list of SKUInfo entries as a single value.
 */
package com.prinovo.account

data class CachedSkuInfo(
    val skus: List<SKUInfo>
)
