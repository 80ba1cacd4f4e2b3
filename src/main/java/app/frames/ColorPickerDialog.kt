/*
 * Shows a colour picker widget in a dropdown popup, with a button under it that asks the widget
 * for its palette. The caller builds it with a starting colour and reads the widget through
 * colorPicker, widget or pickerWidget, which all give the same instance. It then opens the popup
 * under an anchor view with show.
 */
package app.frames

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.motioz.R

/** The colour picker that opens under a colour swatch; [color] is where it starts. */
class ColorPickerDialog(context: Context, color: Int) : PopupWindow(context) {
    val colorPicker = ColorPickerWidget(context).apply { setColor(color) }
    val widget get() = colorPicker
    fun pickerWidget() = colorPicker

    init {
        contentView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(colorPicker, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(Button(context).apply {
                id = R.id.colorPaletteButton
                setText(R.string.color_picker_more)
                setOnClickListener { colorPicker.requestPalette() }
            })
        }
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Being focusable lets the popup take focus and the back key. With outside touches
        // enabled, a tap outside the popup closes it.
        isFocusable = true
        isOutsideTouchable = true
    }

    fun show(anchor: View) = showAsDropDown(anchor)
}
