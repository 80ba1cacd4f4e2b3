/*
 * Builds an AlightMenuItem from a MenuItemBuilder block, mapping hidden to disabled and a null
 * label to empty.
 */
package com.prinovo.widget

import android.content.Context
import app.layers.MenuItemBuilder

internal object MenuItemFactory {
    fun create(context: Context, itemBuilder: MenuItemBuilder.() -> Unit): AlightMenuItem {
        val item = MenuItemBuilder().apply(itemBuilder)
        // A drawable wins; an iconRes of 0 leaves the icon null.
        val icon = item.icon ?: item.iconRes.takeIf { it != 0 }?.let { context.resources.getDrawable(it, context.theme) }
        return AlightMenuItem(action = item.action, enabled = !item.hidden, label = item.label.orEmpty(), icon = icon)
    }
}
