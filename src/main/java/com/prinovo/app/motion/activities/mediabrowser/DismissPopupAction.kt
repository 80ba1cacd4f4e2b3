/*
 * Wraps a ListPopupWindow as a no-argument function that dismisses that popup when invoked.
 */
package com.prinovo.app.motion.activities.mediabrowser

import android.widget.ListPopupWindow

internal class DismissPopupAction(
    private val it: ListPopupWindow
) : Function0<Unit> {

    override fun invoke() {
        it.dismiss()
    }
}
