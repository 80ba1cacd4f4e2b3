package app.motion.ui

import com.prinovo.account.LicenseBenefit

/** One row of the trial list: an effect the project uses ([effectId]), or a benefit itself, and the benefit it needs. */
data class ListItem(val benefit: LicenseBenefit, val effectId: String? = null)
