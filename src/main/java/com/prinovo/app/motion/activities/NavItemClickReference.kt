/*
 * Adapts the activity's onClickEditNavItem to an Int function value, passing its argument straight
 * through.
 */
package com.prinovo.app.motion.activities

@Suppress("OVERRIDE_BY_INLINE")
internal class NavItemClickReference(val receiver: EditActivity): Function1<Int, Unit> {





    override inline fun invoke(p1: Int) = receiver.onClickEditNavItem(p1)
}
