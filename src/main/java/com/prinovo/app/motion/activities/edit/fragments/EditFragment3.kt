/*
 * Builds the listeners and update lambdas that the edit fragment's parameter and stroke panels
 * use. The choice and text listeners edit the selected element, through editSelectedElement or the
 * ViewHolder's text editor. The reveal listener re-clips the popup panel on every animation frame.
 * strokePanelsReset restores the stroke panels and clears selectedPanel, panelAnimator and
 * isPanelExpanded. The stroke lambdas replace only the cap or join of an element's stroke.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.StrokeCap
import com.prinovo.app.motion.scene.StrokeJoin
import com.prinovo.app.motion.scene.userparam.ChoiceInfo
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.motioz.R
import editor.editSelectedElement
import com.prinovo.app.motion.lens.PropertyLens
import com.prinovo.motioz.R.id as ViewIds

internal fun EditFragment.choiceClickListener(
    choice: ChoiceInfo,
    value: Int,
    adapter: EditFragment.ParameterAdapter
) = View.OnClickListener {
    // Tapping the value that is already chosen makes no edit and does not call onParamChanged.
    if (choice.value != value) {
        editSelectedElement { _: Scene, el: SceneElement ->
            val property = ChoiceInfo::value
            // The lens runs from SceneElement through the adapter's lens to ChoiceInfo.value, so
            // update sets only that field on the selected element.
            PropertyLens(SceneElement::class, property.returnType, adapter.lens, property)
                .update(el) { value }
        }
        adapter.onParamChanged?.invoke()
    }
}

internal fun EditFragment.textParameterClickListener(
    parameter: UserParameter,
    adapter: EditFragment.ParameterAdapter,
    valueView: TextView,
    anchor: View,
    text: String
) = View.OnClickListener {
    EditFragment.ParameterAdapter.ViewHolder.showTextEditor(this, parameter, adapter, valueView, anchor, text)
}

// Clips the popup panel to a growing/shrinking region driven by the animated width, hiding it once nearly closed.
internal fun EditFragment.popupRevealListener(fromLeft: Boolean) =
    ValueAnimator.AnimatorUpdateListener { animator ->
        val revealWidth = animator.animatedValue as Int
        fun popupPanel() = view?.findViewById<View>(ViewIds.popupPanel) as FrameLayout
        if (fromLeft) {
            // The top edge scales with the reveal fraction in integer math, so the region grows
            // from the bottom-left corner: height 200, width 400 and revealWidth 100 give
            // 200*100/400 = 50, so the top is at 150.
            popupPanel().clipBounds = Rect(
                0,
                popupPanel().height - popupPanel().height * revealWidth / popupPanel().width,
                revealWidth,
                popupPanel().height
            )
        } else {
            // This mirrors the left-side case, anchored to the right edge with left at width -
            // revealWidth.
            popupPanel().clipBounds = Rect(
                popupPanel().width - revealWidth,
                popupPanel().height - popupPanel().height * revealWidth / popupPanel().width,
                popupPanel().width,
                popupPanel().height
            )
        }
        // At 2 px or less the panel is hidden rather than left as a thin clipped strip.
        if (revealWidth <= 2) {
            popupPanel().visibility = View.INVISIBLE
        }
    }

/**
 * The Boolean argument is ignored. The panels are shown again only on the stroke tab, but
 * activation and arrow rotation are reset in every case.
 */
internal fun EditFragment.strokePanelsReset(): (Boolean) -> Unit = {
    if (selectedTabId == R.id.tab_stroke) {
        (view?.findViewById<View>(ViewIds.strokeCapPanel) as FrameLayout).visibility = View.VISIBLE
        (view?.findViewById<View>(ViewIds.strokeJoinPanel) as FrameLayout).visibility = View.VISIBLE
    }
    (view?.findViewById<View>(ViewIds.strokeCapPanel) as FrameLayout).isActivated = false
    (view?.findViewById<View>(ViewIds.strokeJoinPanel) as FrameLayout).isActivated = false
    (view?.findViewById<View>(ViewIds.strokeJoinArrow) as ImageView).rotation = -90.0f
    (view?.findViewById<View>(ViewIds.strokeCapArrow) as ImageView).rotation = 180.0f
    selectedPanel = null
    panelAnimator = null
    isPanelExpanded = false
}

internal fun strokeCapUpdate(cap: StrokeCap): (Scene, SceneElement) -> SceneElement =
    { _, el -> el.copy(stroke = el.stroke.copy(cap = cap)) }

internal fun strokeJoinUpdate(join: StrokeJoin): (Scene, SceneElement) -> SceneElement =
    { _, el -> el.copy(stroke = el.stroke.copy(join = join)) }
