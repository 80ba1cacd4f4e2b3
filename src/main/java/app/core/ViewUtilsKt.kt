/*
 * Holds helpers over the Android view tree. They search and walk a view and its descendants
 * depth-first, and read screen position and the topmost ancestor. Others show or hide the
 * keyboard, run a one-shot global layout callback, block touches and set elevation in dp. Two
 * Balloon tooltip builders share fixed styling.
 */
package app.core

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonSizeSpec
import com.skydoves.balloon.BalloonAnimation

/**
 * Checks the view itself before its children and stops at the first match. The return inside the
 * lambda is legal only because forEachChild is inline.
 */
fun View.hasDescendantMatching(predicate: (View)->Boolean): Boolean {
    if (predicate(this)) {
        return true
    } else if (this is ViewGroup) {
        this.forEachChild {
            if (it.hasDescendantMatching(predicate)) {
                return true
            }
        }
    }
    return false
}

/**
 * Only direct children are visited, and null children are skipped; for a non-ViewGroup the action
 * never runs.
 */
inline fun View.forEachChild(action: (View)->Unit) {
    if (this is ViewGroup) {
        for (i in 0 until this.childCount) {
            this.getChildAt(i)?.let {
                action(it)
            }
        }
    }
}

/**
 * Covers only the children the layout manager currently holds, each with its whole subtree.
 */
fun RecyclerView.LayoutManager.forEachLayoutChild(action: (View) -> Unit) {
    for (i in 0 until this.childCount) {
        this.getChildAt(i)?.forEachDescendant(action)
    }
}

/**
 * Pre-order: the action sees a parent before any of its children.
 */
fun View.forEachDescendant(action: (View)->Unit) {
    action(this)
    if (this is ViewGroup) {
        for (i in 0 until this.childCount) {
            this.getChildAt(i)?.let {
                it.forEachDescendant(action)
            }
        }
    }
}

inline val View.locationOnScreen: Pair<Int, Int>
    get() {
        // A fresh array is allocated on every access; the pair is (x, y).
        val loc = IntArray(2)
        this.getLocationOnScreen(loc)
        return loc[0] to loc[1]
    }

val View.rootView: View
    get() {
        var parent: View = this
        // Climbs while the parent is a View and stops at the first parent that is not, returning
        // the topmost View ancestor.
        do {
            val v = parent.parent as? View
            if (v != null) parent = v
        } while(v != null)
        return parent
    }

fun View.hideKeyboard(): Boolean {
    // HIDE_NOT_ALWAYS keeps open a keyboard that was shown with SHOW_FORCED; returns whether the
    // keyboard state changed.
    return ProjectFiles.inputMethodManager(context).hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

fun ViewGroup.inflateLayout(layoutRes: Int, attach: Boolean = false): View {
    // With attach false the parent only supplies layout params and the inflated view is returned;
    // with attach true the parent itself is returned.
    return LayoutInflater.from(context).inflate(layoutRes, this, attach)
}

// Like OnGlobalLayoutListener, but only runs once and then removes itself.
fun View.doOnGlobalLayout(action: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removing before running the action means a layout the action triggers cannot call it
            // again.
            this@doOnGlobalLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            action()
        }
    })
}

fun View.disableTouch() {
    // Consuming every event means the view's own touch and click handling never runs.
    setOnTouchListener(TouchConsumer)
}

fun View.setElevationDp(dp: Float) {
    // Elevation is in pixels, so the dp value is converted first.
    this.elevation = ProjectFiles.dpToPx(context, dp)
}

fun View.showTooltip(context: Context, msg: String) {
    val balloon = Balloon.Builder(context).apply {
        setArrowSize(10)
        setWidth(285)
        setHeight(BalloonSizeSpec.WRAP)
        setPadding(8)
        setArrowPosition(0.5f)
        setCornerRadius(5f)
        setText(msg)
        setTextColorResource(R.color.W1)
        setTextIsHtml(true)
        setBackgroundColorResource(R.color.S8)
        setBalloonAnimation(BalloonAnimation.FADE)
        // If the context is not a LifecycleOwner, no owner is set and the balloon is not tied to a
        // lifecycle.
        setLifecycleOwner(context as? LifecycleOwner)
    }.build()
    // Anchored below the view; showTooltipWithIcon anchors above instead.
    balloon.showAlignBottom(this)
}

fun View.showTooltipWithIcon(context: Context, msg: String, iconRes: Int?, arrowPosition: Float, overallWidth: Int) {
    // Both builders are the same except that the icon is set through setIconDrawableResource.
    val balloon = if (iconRes == null) {
        Balloon.Builder(context).apply {
            setArrowSize(10)
            setWidth(overallWidth)
            setHeight(BalloonSizeSpec.WRAP)
            setPadding(8)
            setArrowPosition(arrowPosition)
            setCornerRadius(5f)
            setText(msg)
            setTextColorResource(R.color.W1)
            setTextIsHtml(true)
            setBackgroundColorResource(R.color.S8)
            setBalloonAnimation(BalloonAnimation.FADE)
            setLifecycleOwner(context as? LifecycleOwner)
        }.build()
    } else {
        Balloon.Builder(context).apply {
            setIconDrawableResource(iconRes)
            setArrowSize(10)
            setWidth(overallWidth)
            setHeight(BalloonSizeSpec.WRAP)
            setPadding(8)
            setArrowPosition(arrowPosition)
            setCornerRadius(5f)
            setText(msg)
            setTextColorResource(R.color.W1)
            setTextIsHtml(true)
            setBackgroundColorResource(R.color.S8)
            setBalloonAnimation(BalloonAnimation.FADE)
            setLifecycleOwner(context as? LifecycleOwner)
        }.build()
    }

    balloon.showAlignTop(this)
}

fun View.showKeyboard(): Boolean {
    // Flag 1 is SHOW_IMPLICIT, a request the system may decline.
    return ProjectFiles.inputMethodManager(context).showSoftInput(this, 1)
}
