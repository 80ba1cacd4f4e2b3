/*
 * Turns touch events on a preview into pan and zoom changes by writing new values to
 * `sceneHolder.userPreviewMode` through `PreviewCoordinates`. `onTouchEvent` counts pointers and
 * handles two-finger panning and the two-finger double tap itself, and passes the other events to
 * a `ScaleGestureDetector` whose listener does pinch zoom. The two paths share the `panning` and
 * `scaling` flags. When a pan takes over, the detector gets a made-up cancel and stops receiving
 * events. `cancelGesture` lets the host view shut the detector out until the next `ACTION_DOWN`.
 */
package app.preview.gesture

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.Vector2D
import com.google.firebase.analytics.FirebaseAnalytics
import dialogs.ProgressDialogs
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import android.view.ScaleGestureDetector
import kotlin.math.abs
import kotlin.math.max

class PreviewZoomGestureHandler(
    val sceneHolder: SceneHolder,
    val context: Context
) {

    val isScaling get() = scaling
    /**
     * True while a two-finger pan or a pinch is in progress.
     */
    val isGestureActive get() = panning || scaling

    private var scaling = false

    /**
     * Obtained when a pinch begins and stopped and cleared when it ends, so each scale holds at
     * most one.
     */
    private var activeTarget: ProgressDialogs.ActiveAnimation? = null

    private var lastPoint: Vector2D = Vector2D.ZERO
    private var lastFocus: Vector2D = Vector2D.ZERO

    /**
     * Event time of the last quick tap's `ACTION_UP`, used to find a second tap.
     */
    private var lastUpTime: Long = 0L

    private val touchSlop by lazy {
        ViewConfiguration.get(context).scaledTouchSlop
    }

    private val doubleTapSlop by lazy {
        ViewConfiguration.get(context).scaledDoubleTapSlop
    }

    private val doubleTapTimeout by lazy {
        ViewConfiguration.getDoubleTapTimeout()
    }

    /**
     * Set by `cancelGesture`; while set, `onTouchEvent` ignores everything except a new
     * `ACTION_DOWN`.
     */
    private var cancelSent = false

    private var panning = false

    private var pointerCount: Int = 0
    /**
     * Highest pointer count seen since the last `ACTION_DOWN`; the double tap needs exactly 2.
     */
    private var maxPointerCount: Int = 0
    /**
     * Cleared by `onScale`, so a pinch stops the same touch from counting as a double-tap finger
     * tap.
     */
    private var touchActive: Boolean = false


    private val tapTimeout by lazy {
        ViewConfiguration.getTapTimeout()
    }

    init {
        ViewConfiguration.getLongPressTimeout()
    }

    /**
     * Set once the detector has been cancelled because a pan took over; reset on each
     * `ACTION_DOWN`.
     */
    private var dragCancelSent = false

    /**
     * ホストViewがドラッグ用
     * ScaleGestureDetector.onTouchEvent(ACTION_CANCEL) を送信していた場合、
     * ScaleGestureDetectorは次に ACTION_DOWN が来るまで再度イベントを受け付けない。
     * そのため、ACTION_DOWN時にリセット。
     */
    fun cancelGesture() {
        // Sends the cancel at most once until `onTouchEvent` clears the flag on the next down.
        if (cancelSent) return
        val time = SystemClock.uptimeMillis()
        val ev = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        detector.onTouchEvent(ev)
        ev.recycle()
        cancelSent = true
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        // After a cancel, every event up to the next `ACTION_DOWN` is refused with false, and that
        // down clears the flag and goes on.
        if (cancelSent) if (event.actionMasked == MotionEvent.ACTION_DOWN) cancelSent = false else return false
        // With elements selected, gestures are handled here only while `userPreviewMode.isFit` is
        // true.
        if (sceneHolder.selection.selectedElements.isNotEmpty() && !sceneHolder.userPreviewMode.isFit) return false

        // Raw screen coordinates, so pan deltas don't shift when the view itself moves.
        var point = Vector2D(event.rawX, event.rawY)

        when (event.actionMasked) {

            MotionEvent.ACTION_POINTER_DOWN -> {
                pointerCount++
                maxPointerCount = max(maxPointerCount, pointerCount)
            }

            MotionEvent.ACTION_POINTER_UP -> {
                pointerCount--
            }

            MotionEvent.ACTION_DOWN -> {
                pointerCount = 1
                maxPointerCount = 1
                touchActive = true
                panning = false
                lastPoint = point
                dragCancelSent = false
            }

            MotionEvent.ACTION_MOVE -> {
                // 2本指でタッチスロップの2倍以上動いたらパンとして扱う。
                val movement = point - lastPoint
                if (
                    pointerCount == 2 && !scaling && !panning &&
                    (abs(movement.x) >= touchSlop * 2 || abs(movement.y) >= touchSlop * 2)
                ) {
                    panning = true
                }
                // Once a pan has lasted over 150 ms since the down, one cancel stops the detector
                // from reading the drag as a pinch.
                if (panning && !scaling && !dragCancelSent && (event.eventTime - event.downTime) > 150) {
                    val time = SystemClock.uptimeMillis()
                    val ev = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                    detector.onTouchEvent(ev)
                    ev.recycle()
                    dragCancelSent = true
                }

                if (
                    pointerCount == 2 && !scaling && panning
                ) {
                    // Screen movement is divided by zoom; a 40 step at zoom 2 moves the pan by 20.
                    sceneHolder.userPreviewMode = PreviewCoordinates.withPan(
                        sceneHolder.userPreviewMode,
                        PreviewCoordinates.panOf(sceneHolder.userPreviewMode) + movement / PreviewCoordinates.zoomOf(sceneHolder.userPreviewMode)
                    )
                    lastPoint = point
                }

            }

            MotionEvent.ACTION_UP -> {
                // checking for double tap with two fingers
                if (event.downTime - lastUpTime < doubleTapTimeout && touchActive && maxPointerCount == 2) {
                    val pan = PreviewCoordinates.panOf(sceneHolder.userPreviewMode)
                    val zoom = PreviewCoordinates.zoomOf(sceneHolder.userPreviewMode)

                    // restore
                    if (pan == Vector2D.ZERO && zoom == 1f) {
                        sceneHolder.userPreviewMode = PreviewCoordinates.restored(sceneHolder.userPreviewMode)
                        FirebaseAnalytics.getInstance(context).logEvent("preview_zoom_two_finger_double_tap", Bundle().apply {
                            putString("type", "restore")
                        })
                    } else { // reset
                        sceneHolder.userPreviewMode = PreviewCoordinates.withPanAndZoom(PreviewCoordinates.defaultOf(sceneHolder.userPreviewMode), Vector2D.ZERO, 1f)
                        FirebaseAnalytics.getInstance(context).logEvent("preview_zoom_two_finger_double_tap", Bundle().apply {
                            putString("type", "reset")
                        })
                    }

                    // Logged after the change, so the recorded zoom is the new one.
                    FirebaseAnalytics.getInstance(context).logZoom(
                        true,
                        zoom = PreviewCoordinates.zoomOf(sceneHolder.userPreviewMode),
                        hasSelect = sceneHolder.selection.directSelection != null
                    )

                    // The up still reaches the detector so it sees the gesture end before
                    // returning.
                    detector.onTouchEvent(event)

                    return true

                } else if (!scaling && event.eventTime - event.downTime < tapTimeout) {
                    lastUpTime = event.eventTime
                }

                // A finished pan is logged and consumed, and this up is not passed to the
                // detector.
                if (panning) {
                    FirebaseAnalytics.getInstance(context).logZoom(
                        true,
                        zoom = PreviewCoordinates.zoomOf(sceneHolder.userPreviewMode),
                        hasSelect = sceneHolder.selection.directSelection != null
                    )
                    panning = false
                    return true
                }
            }

        }

        // パン中でキャンセル送信済みならdetectorには渡さない
        if (panning && dragCancelSent)
            return true

        val handled = detector.onTouchEvent(event)
        return handled
    }

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            scaling = true
            activeTarget = activeTarget ?: EditFragmentHelper.defaultAnimation(context)
            lastFocus = Vector2D(detector.focusX, detector.focusY)
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val focus = Vector2D(detector.focusX, detector.focusY)
            // New zoom is the current zoom times the frame's factor, clamped; 1.5 × 1.2 gives 1.8
            // if that is within the limits.
            val zoom = (PreviewCoordinates.zoomOf(sceneHolder.userPreviewMode) * detector.scaleFactor).coerceIn(PreviewCoordinates.minZoom, PreviewCoordinates.maxZoom)

            sceneHolder.userPreviewMode = PreviewCoordinates.withPanAndZoom(
                sceneHolder.userPreviewMode,
                PreviewCoordinates.panOf(sceneHolder.userPreviewMode) + (focus - lastFocus).let { it / PreviewCoordinates.zoomOf(sceneHolder.userPreviewMode) },
                zoom
            )

            lastFocus = focus

            // A pinch rules out the two-finger double tap
            touchActive = false

            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Logged only if `onScale` actually ran, as that clears `touchActive`.
            if (isScaling && !touchActive) {
                FirebaseAnalytics.getInstance(context).logZoom(
                    true,
                    zoom = PreviewCoordinates.zoomOf(sceneHolder.userPreviewMode),
                    hasSelect = sceneHolder.selection.directSelection != null
                )
            }
            scaling = false

            activeTarget?.stop()
            activeTarget = null

        }
    })
}
