/*
 * A non-cancelable export progress dialog. The caller sets the message, shows the dialog, then
 * sets the maximum and feeds progress values. It handles the Cancel button through
 * onCancelListener. The message is kept in a field until onCreate inflates the layout.
 */
package app.export2

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.prinovo.motioz.R.id as ViewIds
import com.prinovo.motioz.R

class ExportProgressDialog (context: Context, themeResId: Int) : Dialog(context, themeResId) {

    init {
        setCancelable(false)
    }

    /**
     * Invoked by the Cancel button. The dialog does not dismiss itself here.
     */
    var onCancelListener: (()->Unit)? = null

    private var message: String = ""

    fun setProgressMax(max: Int) {
        findViewById<ProgressBar>(ViewIds.exportProgressBar).max = max
    }

    fun showMessage(msg: String, detail: String?) {
        findViewById<AppCompatTextView>(ViewIds.exportMessage).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.exportMessage).text = msg
        findViewById<AppCompatTextView>(ViewIds.exportDetail).text = detail ?: ""
        this.message = msg
    }

    /**
     * Only stores the text, which is displayed when onCreate runs, so call this before the dialog
     * is first shown.
     */
    fun setMessage(text: String) {
        message = text
    }

    /**
     * The views exist only after onCreate has set the content view. The percent is value divided
     * by max, times 100, rounded: value 25 with max 200 gives 12.5, shown as "13%".
     */
    fun updateProgress(value: Int) {
        findViewById<ProgressBar>(ViewIds.exportProgressBar).progress = value
        findViewById<AppCompatTextView>(ViewIds.exportPercent).text = "${Math.round(value.toFloat() / findViewById<ProgressBar>(ViewIds.exportProgressBar).max  * 100)}%"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.export_progress_dialog)

        showMessage(message, null)
        findViewById<LinearLayout>(ViewIds.exportProgressLayout).visibility = View.VISIBLE
        findViewById<ProgressBar>(ViewIds.exportProgressBar).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.exportPercent).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.exportDetail).visibility = View.VISIBLE
        findViewById<AppCompatButton>(ViewIds.exportCancelButton).visibility = View.VISIBLE
        findViewById<AppCompatButton>(ViewIds.exportCancelButton).setOnClickListener {
            onCancelListener?.invoke()
        }
    }
}
