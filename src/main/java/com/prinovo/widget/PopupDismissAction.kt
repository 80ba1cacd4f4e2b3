/*
 * Wraps a list popup so that invoking this callback dismisses it.
 */
package com.prinovo.widget

import android.widget.ListPopupWindow

internal class PopupDismissAction(private val window: ListPopupWindow) : () -> Unit {
    override fun invoke() {
      window.dismiss()
    }
  }
