package host

import android.app.Activity
import android.content.Intent
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.ScrollView
import androidx.recyclerview.widget.RecyclerView
import app.frames.ColorPickerDialog
import com.prinovo.app.motion.activities.ColorPickerActivity
import com.prinovo.app.motion.activities.main.MainActivity
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import kotlin.math.hypot
import kotlin.math.sign

/** Runs what the main thread has queued until [done] holds; fails after 20 s, naming [what]. */
fun waitUntil(what: String = "the condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "never: $what" }
        Thread.sleep(5)
    }
}

/** The list of the popup menu shown last, laid out. */
fun shownMenu(): RecyclerView {
    val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.menuList)
    menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST))
    menu.layout(0, 0, 600, 1200)
    return menu
}

/** The home screen as the launcher starts it, the screens it opens over itself at start left unopened. */
fun startHome(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { shadowOf(it).clearNextStartedActivities() }

/** Taps the home screen's button [buttonId]: the screen that it opens, started as Android starts it. */
inline fun <reified A : Activity> openFromHome(buttonId: Int): A {
    val home = startHome()
    home.findViewById<View>(buttonId).performClick()
    val intent = shadowOf(home).nextStartedActivity
    assertEquals(A::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(A::class.java, intent).setup().get()
}

/**
 * A finger put down on [view] at ([x], [y]) of it (its middle unless given), moved by ([dx], [dy]) and held there
 * before it is lifted, so nothing flings; unmoved, a tap. The touches go in through the window, so whatever covers
 * [view] there takes them; first each scroll view that shows [view] only in part is scrolled by a finger until it
 * shows it. With [pastSlop] the finger goes just past the touch slop first, so a list scrolls by the whole move.
 */
fun drag(view: View, dx: Float = 0f, dy: Float = 0f, x: Float? = null, y: Float? = null, pastSlop: Boolean = false) {
    scrollIntoSight(view)
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val from = PointF(at[0] + (x ?: view.width / 2f), at[1] + (y ?: view.height / 2f))
    val t = SystemClock.uptimeMillis()
    fun touch(action: Int, time: Long, mx: Float = 0f, my: Float = 0f) =
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + time, action, from.x + mx, from.y + my, 0))
    touch(MotionEvent.ACTION_DOWN, 0)
    if (dx == 0f && dy == 0f) {
        touch(MotionEvent.ACTION_UP, 50)
    } else {
        // the slop along the move, which a list holds back
        val slop = if (pastSlop) ViewConfiguration.get(view.context).scaledTouchSlop / hypot(dx, dy) else 0f
        if (pastSlop) touch(MotionEvent.ACTION_MOVE, 10, dx * slop + Math.signum(dx), dy * slop + Math.signum(dy))
        for (i in 1..4) touch(MotionEvent.ACTION_MOVE, i * 50L, dx * (slop + i / 4f), dy * (slop + i / 4f))
        touch(MotionEvent.ACTION_MOVE, 1000, dx * (slop + 1), dy * (slop + 1))
        touch(MotionEvent.ACTION_UP, 1000, dx * (slop + 1), dy * (slop + 1))
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** A tap on [view] at ([x], [y]) of it, as [drag] puts it. */
fun tap(view: View, x: Float? = null, y: Float? = null) = drag(view, x = x, y = y)

/** Scrolls each scroll view holding [view] that shows it only in part, by a finger at its start edge, until it shows [view]. */
private fun scrollIntoSight(view: View) {
    shadowOf(Looper.getMainLooper()).idle()
    var parent = view.parent
    while (parent is View) {
        val scroll = parent
        // a list under the finger may take part of the move: again, while it still scrolls
        for (attempt in 1..5) {
            if (scroll !is ScrollView) break
            val shown = IntArray(2).also { scroll.getLocationInWindow(it) }[1]
            val top = IntArray(2).also { view.getLocationInWindow(it) }[1]
            val by = if (top < shown || view.height > scroll.height) shown - top else minOf(0, shown + scroll.height - top - view.height)
            if (by == 0 || !scroll.canScrollVertically(-by.sign)) break
            drag(scroll, dy = by.toFloat(), x = 1f, pastSlop = true)
        }
        parent = scroll.parent
    }
}

/** The row [list] shows at [position], made and bound by its adapter. */
@Suppress("UNCHECKED_CAST")
fun row(list: RecyclerView, position: Int): View {
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
}

/** A touch in the square of the popup colour picker [popup]; the colour it picked. */
fun touchPopupPicker(popup: ColorPickerDialog): Int {
    val picker = popup.colorPicker
    picker.layout(0, 0, 400, 300)
    val t = SystemClock.uptimeMillis()
    picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 150f, 0))
    return picker.getColor()
}

/**
 * "More colours" in [popup]: the full-screen picker that [activity] opens for result picks [color] and
 * hands it back. The intent that opened it.
 */
fun pickInFullScreenPicker(activity: Activity, popup: ColorPickerDialog, color: Int): Intent {
    popup.contentView.findViewById<Button>(R.id.colorPaletteButton).performClick()
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(ColorPickerActivity::class.java.name, started.intent.component!!.className)
    val pickerActivity = Robolectric.buildActivity(ColorPickerActivity::class.java, started.intent).setup().get()
    pickerActivity.colorPicker.setColor(color)
    pickerActivity.findViewById<Button>(R.id.colorPickerDone).performClick()
    val result = shadowOf(pickerActivity)
    assertEquals(Activity.RESULT_OK, result.resultCode)
    // delivered through the activity, the fragment gets it under its request 100
    shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
    ShadowLooper.idleMainLooper()
    return started.intent
}
