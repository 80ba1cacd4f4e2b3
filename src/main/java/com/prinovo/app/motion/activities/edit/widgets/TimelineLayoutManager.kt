/*
 * Lays out every adapter item as one row, stacked top to bottom. A row's width and x come from its
 * clip times at pixelsPerSecond, shifted left by scrollX. Header rows and the pinned index sit at
 * the left padding and don't scroll. setScale and setPinnedIndex ask for a full layout. Scrolling
 * only shifts the children already placed.
 */
package com.prinovo.app.motion.activities.edit.widgets

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.frames.FrameEvent

/**
 * Lays the rows of a timeline out one under the other; a row spans its clip's times, at
 * [pixelsPerSecond], and the whole timeline scrolls sideways. The pinned row stays at the left edge.
 */
class TimelineLayoutManager(context: Context) : RecyclerView.LayoutManager() {
    /**
     * 120 dp per second at scale 1.
     */
    private val basePixelsPerSecond = 120f * context.resources.displayMetrics.density
    var pixelsPerSecond = basePixelsPerSecond
        private set
    /**
     * Horizontal scroll in pixels; scrollHorizontallyBy keeps it at 0 or more.
     */
    private var scrollX = 0
    private var pinnedIndex: Int? = null

    /** What the rows mark now; set while a drag runs. */
    internal var frameEvent: FrameEvent = FrameEvent.EndMarker

    open class LayoutParams(var startTime: Int, var endTime: Int) :
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    class TimelineLayoutParams(startTime: Int, endTime: Int) : LayoutParams(startTime, endTime) {
        enum class ViewType { HEADER, ITEM }

        var position = 0
        var viewType = ViewType.ITEM
    }

    fun setScale(scale: Float) {
        val oldPixelsPerSecond = pixelsPerSecond
        pixelsPerSecond = basePixelsPerSecond * scale
        // Keeps the same time at the start edge: at 120 px/s a scroll of 240 (2 s) becomes 480 at
        // scale 2. Truncating to Int can lose a pixel.
        scrollX = (scrollX * pixelsPerSecond / oldPixelsPerSecond).toInt()
        requestLayout()
    }

    fun setPinnedIndex(index: Int?) {
        // The same index again is a no-op, sparing a layout pass.
        if (pinnedIndex == index) return
        pinnedIndex = index
        requestLayout()
    }

    internal fun dispatchFrameEvent(event: FrameEvent) {
        frameEvent = event
    }

    /**
     * Milliseconds to pixels, truncated: 1500 ms at 120 px/s is 180.
     */
    fun xForTime(time: Int) = (time * pixelsPerSecond / 1000f).toInt()

    /** The time at the timeline's start edge, where the playhead stands, in milliseconds. */
    val playheadTime get() = (scrollX * 1000f / pixelsPerSecond).toInt()

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams = TimelineLayoutParams(0, 0)

    /**
     * Accepts any LayoutParams subclass. Generated params are TimelineLayoutParams spanning 0..0,
     * so such a row is zero-width.
     */
    override fun checkLayoutParams(lp: RecyclerView.LayoutParams?) = lp is LayoutParams

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams?): RecyclerView.LayoutParams = TimelineLayoutParams(0, 0)

    override fun canScrollHorizontally() = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Each pass detaches all children, then re-adds every item from the top.
        detachAndScrapAttachedViews(recycler)
        var top = paddingTop
        for (i in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(i)
            addView(view)
            val lp = view.layoutParams as LayoutParams
            // Only TimelineLayoutParams can mark a header; plain LayoutParams always count as
            // items.
            val header = (lp as? TimelineLayoutParams)?.viewType == TimelineLayoutParams.ViewType.HEADER
            if (header) {
                measureChildWithMargins(view, 0, 0)
            } else {
                // Taking the difference of pixel positions lets adjacent clips meet with no gap.
                // An end before the start gives width 0.
                val width = (xForTime(lp.endTime) - xForTime(lp.startTime)).coerceAtLeast(0)
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    getChildMeasureSpec(height, paddingTop + paddingBottom, lp.height, false))
            }
            // Pinned and header rows ignore time and scroll. Other rows start at their clip's
            // position minus scrollX.
            val left = if (i == pinnedIndex || header) paddingLeft else paddingLeft + xForTime(lp.startTime) - scrollX
            layoutDecorated(view, left, top, left + view.measuredWidth, top + view.measuredHeight)
            top += view.measuredHeight
        }
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        // Stops at 0 and returns only what moved, so RecyclerView sees the edge: scrollX 30 with
        // dx -50 moves -30. There is no right-hand limit.
        val moved = (scrollX + dx).coerceAtLeast(0) - scrollX
        scrollX += moved
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            // The same rows that layout exempts stay put here too.
            if (i != pinnedIndex && ((child.layoutParams as? TimelineLayoutParams)?.viewType != TimelineLayoutParams.ViewType.HEADER))
                child.offsetLeftAndRight(-moved)
        }
        return moved
    }
}
