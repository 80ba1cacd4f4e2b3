/*
 * Styles an AlertDialog's buttons when it is shown. All three buttons get the same pixel text size
 * from one dimension resource, the positive button is bold, and the others use the default
 * typeface.
 */
package app.core

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.util.TypedValue
import com.prinovo.motioz.R

class DialogButtonStyler(private val context: Context) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        val d = di as AlertDialog
        d.getButton(AlertDialog.BUTTON_POSITIVE).let { btn ->
            btn.setTypeface(Typeface.DEFAULT_BOLD)
            // getDimension already returns pixels, so the size is applied in PX units to avoid
            // scaling it twice.
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.try_paid_dlg_button_text))
        }
        d.getButton(AlertDialog.BUTTON_NEGATIVE).let { btn ->
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.try_paid_dlg_button_text))
            btn.setTypeface(Typeface.DEFAULT)
        }
        d.getButton(AlertDialog.BUTTON_NEUTRAL).let { btn ->
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.try_paid_dlg_button_text))
            btn.setTypeface(Typeface.DEFAULT)
        }
    }

}
