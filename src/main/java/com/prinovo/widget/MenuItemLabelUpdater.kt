/*
 * Writes the item's label into the row's itemLabel text view, then runs the item's action if one
 * is set, so the label changes before the action runs.
 */
package com.prinovo.widget

import android.view.View
import androidx.appcompat.widget.AppCompatTextView

internal class MenuItemLabelUpdater(
    private val view: View,
    private val item: AlightMenuItem
) : Function0<Unit> {
        override fun invoke() {
            view.findViewById<AppCompatTextView>(com.prinovo.motioz.R.id.itemLabel).text = item.label
            item.action?.invoke()
        }
    }
