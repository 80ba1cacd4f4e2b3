package com.prinovo.widget

import android.content.Context
import android.view.View

/**
 * A plain list of actions shown through [PopupMenuBuilder]. The rows are handed to the builder
 * only when the popup is shown, so disableAll also reaches rows added before it.
 */
class ActionPopup(val context: Context, val isDarkTheme: Boolean = true) {
    private class Row(val label: String, val action: () -> Unit, var enabled: Boolean = true)

    private val rows = mutableListOf<Row>()
    private var onItemSelected: ((Int) -> Unit)? = null
    private var width = 0

    fun addItem(label: String, onClick: () -> Unit) {
        rows += Row(label, onClick)
    }

    /** Choosing the row reports itemId to the listener of setOnItemSelectedListener. */
    fun addItem(labelResId: Int, itemId: Int) {
        rows += Row(context.getString(labelResId), { onItemSelected?.invoke(itemId) })
    }

    fun disableAll() {
        rows.forEach { it.enabled = false }
    }

    fun setOnItemSelectedListener(listener: (Int) -> Unit) {
        onItemSelected = listener
    }

    fun setWidth(width: Int) {
        this.width = width
    }

    fun show(anchor: View) = showAt(anchor)

    fun showAt(anchor: View, onDismiss: (() -> Unit)? = null) {
        val builder = PopupMenuBuilder(context, isDarkTheme)
        rows.forEach {
            builder.addItem(it.label, action = it.action)
            if (!it.enabled) builder.disableLastItem()
        }
        builder.popupWidth = width
        builder.showPopup(anchor, onDismiss = onDismiss)
    }
}
