package host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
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

/**
 * A finger put down on [view] at its fractions [fx], [fy], moved by [dx] pixels (past the touch slop first)
 * and lifted, sent through its window: it reaches whatever is on top there. [dx] 0 is a tap.
 */
fun touchThroughWindow(view: View, fx: Float = 0.5f, fy: Float = 0.5f, dx: Float = 0f) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val x = at[0] + view.width * fx
    val y = at[1] + view.height * fy
    val t = SystemClock.uptimeMillis()
    val slop = ViewConfiguration.get(view.context).scaledTouchSlop + 1f
    fun send(action: Int, time: Long, atX: Float) = view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, time, action, atX, y, 0))
    val end = if (dx == 0f) x else x + Math.signum(dx) * (slop - 1) + dx
    send(MotionEvent.ACTION_DOWN, t, x)
    if (dx != 0f) {
        send(MotionEvent.ACTION_MOVE, t + 10, x + Math.signum(dx) * slop)
        send(MotionEvent.ACTION_MOVE, t + 20, end)
        // held still before it is lifted: no fling
        send(MotionEvent.ACTION_MOVE, t + 1000, end)
    }
    send(MotionEvent.ACTION_UP, t + if (dx == 0f) 50 else 1010, end)
    shadowOf(Looper.getMainLooper()).idle()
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
 * A finger put down on [view] at ([x], [y]) of it (its middle unless given), once the layout is done, moved by ([dx], [dy]) and held there before it is lifted, so
 * nothing flings. The touches go in through [through], a view holding [view] (its panel, or the window's decor
 * view), so whatever covers [view] there takes them.
 */
fun drag(through: View, view: View, dx: Float, dy: Float = 0f, x: Float? = null, y: Float? = null) {
    shadowOf(Looper.getMainLooper()).idle()
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val base = IntArray(2).also { through.getLocationInWindow(it) }
    val t = SystemClock.uptimeMillis()
    fun touch(action: Int, time: Long, part: Float) = through.dispatchTouchEvent(MotionEvent.obtain(t, t + time, action,
        at[0] - base[0] + (x ?: view.width / 2f) + dx * part, at[1] - base[1] + (y ?: view.height / 2f) + dy * part, 0))
    touch(MotionEvent.ACTION_DOWN, 0, 0f)
    for (i in 1..4) touch(MotionEvent.ACTION_MOVE, i * 50L, i / 4f)
    touch(MotionEvent.ACTION_MOVE, 1000, 1f)
    touch(MotionEvent.ACTION_UP, 1000, 1f)
    shadowOf(Looper.getMainLooper()).idle()
}

/** A tap on [view] at ([x], [y]) of it, through [through] as [drag] goes. */
fun tap(through: View, view: View, x: Float? = null, y: Float? = null) = drag(through, view, 0f, 0f, x, y)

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
