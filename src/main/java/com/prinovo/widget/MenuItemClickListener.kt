/*
 * Handles a tap on a menu row: runs the item's action if one is set, then notifies its group
 * adapter.
 */
package com.prinovo.widget

import android.view.View

internal class MenuItemClickListener(
    private val item: AlightMenuItem,
    private val section: AlightMenu.GroupAdapter
) : View.OnClickListener {
    override fun onClick(v: View) {
        item.action?.invoke()
        section.onItemClicked()
    }
}
