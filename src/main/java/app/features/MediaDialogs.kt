/*
 * Builds and shows an alert dialog saying media cannot be added in group details, with an OK
 * button that only dismisses it.
 */
package app.features

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.prinovo.motioz.R

object MediaDialogs {

    fun Context.showGroupMediaError() {
        AlertDialog.Builder(this)
            .setTitle(R.string.media_cannot_be_added)
            .setMessage(R.string.media_cannot_be_added_in_group_details)
            .setPositiveButton(R.string.button_ok, DismissListener)
            .create()
            .show()
    }

    /**
     * Holds no state, so one instance serves every dialog, and the button index is ignored.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

}
