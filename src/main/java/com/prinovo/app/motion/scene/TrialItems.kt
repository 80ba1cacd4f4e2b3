package com.prinovo.app.motion.scene

import app.account.billing.EffectIdSets
import app.motion.ui.ListItem
import com.prinovo.account.LicenseBenefit

/** The member-only effects the scene and its nested scenes use, once each, as trial list rows. */
fun Scene.filteringTrialItems(): List<ListItem> =
    effectIdsSequence(this).filter { it in EffectIdSets.memberEffectIds() }.distinct()
        .map { ListItem(LicenseBenefit.MemberEffects, it) }.toList()
