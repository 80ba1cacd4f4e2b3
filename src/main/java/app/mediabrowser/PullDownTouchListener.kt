/*
 * Watches vertical drags on a RecyclerView without ever intercepting them and reports them to a
 * PullListener. A pull starts once the total movement passes the touch slop. It only counts if the
 * finger went down within touchZoneHeight of the list's top or the list is scrolled to its top.
 * Each later MOVE reports its incremental delta, and UP reports the end with -1 and a fling flag.
 * DOWN resets all per-gesture state.
 */
package app.mediabrowser

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R
import kotlin.math.absoluteValue

internal class PullDownTouchListener(context: Context, private val listener: PullListener) : RecyclerView.OnItemTouchListener {
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
  private val maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
  private val touchZoneHeight = context.resources.getDimensionPixelOffset(R.dimen.touchzone_height)

  private var isScrollingDown = false
  private var isDragging = false
  private var lastRawY = 0f
  private var deltaY = 0f
  private var downY = 0f
  private var downRawY = 0f

  /**
   * The touch zone is checked against the down position, so one drag stays in or out of the zone
   * for its whole length.
   */
  private fun isInTouchZone(view: RecyclerView) = 0f <= downY && downY <= touchZoneHeight || view.computeVerticalScrollOffset() == 0

  override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
  }

  override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
    when(e.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        isDragging = false
        isScrollingDown = false
        lastRawY = e.rawY
        downY = e.y
        downRawY = e.rawY
        deltaY = 0f
      }
      MotionEvent.ACTION_MOVE -> {
        // incrementalDeltaY is the movement since the last event; deltaY is the total since DOWN
        // and is only used for the slop and fling checks.
        val incrementalDeltaY = e.rawY - lastRawY
        lastRawY = e.rawY
        deltaY = e.rawY - downRawY

        // After dragging starts, the slop no longer applies, so small moves are still reported.
        val shouldStartScroll = deltaY.absoluteValue > touchSlop || isDragging
        if(shouldStartScroll && isInTouchZone(rv)) {
          if(!isDragging)
            isDragging = true

          // Direction is latched: a first move of +5 sets it true, and a later move of -3 leaves
          // it true until UP or DOWN.
          if(!isScrollingDown)
            isScrollingDown = incrementalDeltaY > 0f

          listener.onPull(incrementalDeltaY, false, isScrollingDown, false)
        }
      }
      MotionEvent.ACTION_UP -> {
        if(isDragging) {
          // Compares the total pixel distance deltaY with the fling range; with a range of 150 to
          // 8000, a 300 px downward drag gives true and any upward drag gives false.
          if(minFlingVelocity <= deltaY.toInt() && deltaY.toInt() <= maxFlingVelocity) {
            listener.onPull(-1f, true, isScrollingDown, true)
          } else {
            listener.onPull(-1f, true, isScrollingDown, false)
          }
        }
        isDragging = false
        isScrollingDown = false
      }
    }
    // Always returning false leaves scrolling and child clicks to the RecyclerView.
    return false
  }

  override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
  }
}
