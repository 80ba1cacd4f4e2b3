/*
 * Adapts the activity's onItemTapped to a Long-argument function value, forwarding the argument
 * unchanged.
 */
package com.prinovo.app.motion.activities

@Suppress("OVERRIDE_BY_INLINE")
internal class ItemTapReference(val receiver: EditActivity): Function1<Long, Unit> {






    override inline fun invoke(p1: Long) = receiver.onItemTapped(p1)
}
