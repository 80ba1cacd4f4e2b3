/*
 * A membership list entry holding an optional active license, null by default.
 */
package com.prinovo.app.motion.activities

import com.prinovo.account.LicenseInfo

data class LicenseCard(val activeLicense: LicenseInfo? = null) : MembershipListItem()
