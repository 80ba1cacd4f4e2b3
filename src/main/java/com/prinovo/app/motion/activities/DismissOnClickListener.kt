/*
 * Stateless singleton button listener that dismisses the dialog whatever the button index in which
 * is.
 */
package com.prinovo.app.motion.activities

import android.content.DialogInterface

internal object DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
