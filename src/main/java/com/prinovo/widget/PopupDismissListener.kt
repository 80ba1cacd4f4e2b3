/*
 * Forwards a popup's dismiss event to an optional callback; when the callback is null, dismissal
 * triggers nothing further.
 */
package com.prinovo.widget

import android.widget.PopupWindow

internal class PopupDismissListener(private val dismissAction: (() -> Unit)?) : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                dismissAction?.invoke()
            }
        }
