package com.prinovo.app.motion.activities

import com.prinovo.account.LicenseInfo
import app.features.UtilityBase

/**
 * activeLicense defaults to null, so LicenseCard() holds no license.
 */
internal data class LicenseCard(val activeLicense: LicenseInfo? = null) : UtilityBase()
