package com.prinovo.widget

import android.view.View

internal class MenuItemClickListener(
    private val item: MenuPopup.Entry,
    private val section: MenuPopup.Section
) : View.OnClickListener {
    /**
     * The action runs before the section is notified; a null action still notifies.
     */
    override fun onClick(v: View) {
        item.action?.invoke()
        section.onItemClicked()
    }
}
