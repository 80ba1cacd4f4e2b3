/*
 * Callback that closes the given list popup window each time it is invoked.
 */
package com.prinovo.widget

import android.widget.ListPopupWindow

internal class PopupDismissLambda(private val window: ListPopupWindow) : Function0<Unit> {
            override fun invoke() {
                window.dismiss()
            }
        }
