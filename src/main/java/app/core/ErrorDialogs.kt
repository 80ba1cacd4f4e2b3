package app.core

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

object ErrorDialogs {
    /** Shows [message] under [title] with an OK button; does nothing when the fragment is detached. */
    fun showError(fragment: Fragment, title: String, message: String) {
        val context = fragment.context ?: return
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
