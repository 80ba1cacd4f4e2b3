/*
 * Holds a list of feature package identifiers and totals the watermark removals granted by a list
 * of SKU tickets.
 */
package app.features

import com.prinovo.account.SKUTicket
import com.prinovo.account.TicketType

val featurePackages = listOf(
    "com.prinovo.effects.brightcont2",
    "com.prinovo.solidcolor",
    "com.prinovo.effects.posterize",
    "com.prinovo.effects.checkerdissolve",
    "com.prinovo.effects.rgbsep",
    "com.prinovo.effects.tilerotate",
    "com.prinovo.effects.noise2",
    "com.prinovo.effects.fractalwarp3",
    "feature.keyframes",
    "feature.vectorgraph",
    "feature.blending",
)

/**
 * Only RemoveWatermark tickets add to the total. Each adds count divided by denom with integer
 * division, so count 5 and denom 2 adds 2.
 */
fun List<SKUTicket>.sumWatermarkRemovals(): Int = sumOf {
    if (it.ticketType != TicketType.RemoveWatermark)
        0
    else
        it.count / it.denom
}
