/*
 * Tests whether a tab is of bucket type, for use as a filtering predicate.
 */
package com.prinovo.app.motion.activities

import media.TabItem
import media.TabType

object IsBucketPredicate : (TabItem) -> Boolean {
    override fun invoke(tab:TabItem):Boolean = tab.type == TabType.BUCKET
}
