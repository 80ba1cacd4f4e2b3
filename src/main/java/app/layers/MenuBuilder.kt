package app.layers

import android.graphics.drawable.Drawable

/** What a menu's content lambda can call; AlightMenu builds its rows from these calls. */
interface MenuBuilder {
    fun addItem(labelRes: Int, itemBuilder: MenuItemBuilder.() -> Unit)
    /** A row whose label and icon, if any, [item] sets. */
    fun addItem(item: (MenuItemBuilder) -> Unit) = addSubmenu(item)
    fun setSelectionListener(listener: (Int) -> Unit)
    fun addTopDivider()
    fun setWidth(width: Int)
    fun addSubmenu(itemBuilder: MenuItemBuilder.() -> Unit)
    fun setRebuildEnabled(enabled: Boolean)
    fun setAutoDismiss(enabled: Boolean)
    fun addInline(enabled: Boolean = true, showBackground: Boolean = false, centered: Boolean = false, builder: MenuBuilder.() -> Unit)
}

/** One row of a MenuBuilder menu: what it does when clicked and whether it can be used. */
class MenuItemBuilder {
    var action: (() -> Unit)? = null
        private set
    var hidden = false
        private set
    var label: String? = null
    /** A drawable resource; 0 for none. */
    var iconRes = 0
        private set
    var icon: Drawable? = null
        private set

    fun setIcon(resId: Int) {
        iconRes = resId
    }

    fun setIcon(drawable: Drawable) {
        icon = drawable
    }

    fun onClick(action: () -> Unit) {
        this.action = action
    }

    /** The row stays in the menu, unusable. */
    fun hide() {
        hidden = true
    }
}
