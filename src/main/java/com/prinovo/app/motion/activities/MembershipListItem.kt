package com.prinovo.app.motion.activities

/** A row of the account screen's licence list: a [LicenseCard] or a [HeaderItem]. */
sealed class MembershipListItem

/** A section title of the licence list. */
class HeaderItem(val title: String) : MembershipListItem()
