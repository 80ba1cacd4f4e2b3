package com.prinovo.app.motion.activities

/** What choosing a [PurchaseOption] does on the purchase screen. */
enum class PurchaseOptionType { Subscription, Pass, Consumable, UseTicket, NoThanks }
