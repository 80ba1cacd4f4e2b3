package com.prinovo.widget

import android.content.Context
import app.layers.MenuItemBuilder

internal object MenuItemFactory {
    fun create(context: Context, itemBuilder: MenuItemBuilder.() -> Unit): AlightMenuItem {
        val item = MenuItemBuilder().apply(itemBuilder)
        return AlightMenuItem(action = item.action, enabled = !item.hidden)
    }
}
