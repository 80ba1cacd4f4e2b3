package app.preview.gesture

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.prinovo.motioz.R

/** The small panel over the editor that shows the time while something is dragged on the timeline. */
interface InfoPanel {
    fun setIcon(resId: Int)
    fun setOffsetIcon(resId: Int)
    fun setText(text: String)
    fun setOffsetText(text: String)
    fun dismiss()
}

/** Shows nothing; stands where no panel can be shown. */
object NullPanel : InfoPanel {
    override fun setIcon(resId: Int) {}
    override fun setOffsetIcon(resId: Int) {}
    override fun setText(text: String) {}
    override fun setOffsetText(text: String) {}
    override fun dismiss() {}
}

/** The panel as a popup at the top of [activity]'s window. */
class PopupInfoPanel(activity: Activity) : InfoPanel {
    private val content = View.inflate(activity, R.layout.timeline_info_panel, null)
    private val popup = PopupWindow(content, -2, -2)

    init {
        popup.showAtLocation(activity.window.decorView, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0)
    }

    override fun setIcon(resId: Int) = content.findViewById<ImageView>(R.id.infoIcon).setImageResource(resId)
    override fun setOffsetIcon(resId: Int) = content.findViewById<ImageView>(R.id.infoOffsetIcon).setImageResource(resId)
    override fun setText(text: String) {
        content.findViewById<TextView>(R.id.infoText).text = text
    }
    override fun setOffsetText(text: String) {
        content.findViewById<TextView>(R.id.infoOffsetText).text = text
    }
    override fun dismiss() = popup.dismiss()
}
