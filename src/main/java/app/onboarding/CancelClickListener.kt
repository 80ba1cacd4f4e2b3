/*
 * Shared dialog button listener that only dismisses the dialog it was clicked in.
 */
package app.onboarding

import android.content.DialogInterface

/**
 * ダイアログを閉じる「キャンセル」ボタンのリスナー
 */
internal object CancelClickListener : DialogInterface.OnClickListener
{
    override fun onClick(dialogInterface: DialogInterface, i: Int)
    {
        dialogInterface.dismiss()
    }
}
