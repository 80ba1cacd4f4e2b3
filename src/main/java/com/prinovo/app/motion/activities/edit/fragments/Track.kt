/*
 * Turns spinner drags, row taps and option choices in a track's parameter rows into edits of a
 * scene element's edge decoration. A numeric spinner value is scaled and clamped, shown in the
 * row, and then passed to EditFragmentHelper.updateScene as a SpinnerSceneUpdate. That update
 * builds a PropertyLens from the binder's decoration lens to either the percent or the size
 * keyable, and writes the new value at the track's keyframe time. For point parameters, the X and
 * Y click listeners mark one axis view as activated, and OffsetSpinnerListener reads that flag to
 * decide which coordinate the spinner replaces. TrackingStartListener and TrackingStopListener
 * share one Ref.ObjectRef, so a session opened when dragging starts can be stopped when it ends.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.view.View
import android.widget.TextView
import com.prinovo.app.motion.activities.edit.fragments.Track.ParameterBinder
import com.prinovo.app.motion.activities.edit.fragments.Track.ParameterBinder.ParameterRowHolder
import com.prinovo.app.motion.scene.EdgeDecorationDirection
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.KeyableEdgeDecoration
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.userparam.ChoiceInfo
import com.prinovo.app.motion.scene.userparam.SliderType
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.widget.ValueSpinner
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.Lens
import com.prinovo.app.motion.lens.PropertyLens
import dialogs.ProgressDialogs
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/** Writes a new float value at the current time into a keyable. */
internal class PercentKeyableUpdate(
    private val scene: Scene,
    private val element: SceneElement,
    private val track: Track,
    private val value: Float
) : (Keyable<Float>) -> Keyable<Float> {
    /**
     * Returns a copy of the keyable with the value keyed at
     * EditFragmentHelper.keyframeTime(track), so the scene and element are passed through for that
     * write.
     */
    override fun invoke(it: Keyable<Float>): Keyable<Float> {
        return it.copyWithValueForTime(scene, element, EditFragmentHelper.keyframeTime(track), value)
    }
}

/** Writes a new size value at the current time into a keyable. */
internal class SizeKeyableUpdate(
    private val scene: Scene,
    private val element: SceneElement,
    private val track: Track,
    private val value: Float
) : (Keyable<Float>) -> Keyable<Float> {
    /**
     * The body matches PercentKeyableUpdate; the two differ only in which decoration property
     * SpinnerSceneUpdate's lens points them at.
     */
    override fun invoke(it: Keyable<Float>): Keyable<Float> {
        return it.copyWithValueForTime(scene, element, EditFragmentHelper.keyframeTime(track), value)
    }
}

/** Applies a spinner value to the edge decoration of a scene element. */
internal class SpinnerSceneUpdate(
    private val parameter: UserParameter,
    private val binder: ParameterBinder,
    private val track: Track,
    private val value: Float
) : (Scene, SceneElement) -> SceneElement {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        val element: SceneElement
        // The cast throws if the parameter is not a Spinner. PERCENT sliders edit
        // PercentValueProperty, and every other slider type edits the decoration's size.
        if ((parameter as UserParameter.Spinner).sliderType == SliderType.PERCENT) {
            val decorationLens = binder.decorationLens()
            val property = PercentValueProperty
            // The lens goes from the element through the binder's decoration lens to the keyable;
            // modify rebuilds the element around the updated keyable, and the result is cast back
            // to SceneElement.
            element = PropertyLens(SceneElement::class, property.returnType, decorationLens, property)
                .modify(el, PercentKeyableUpdate(scene, el, track, value)) as SceneElement
        } else {
            val decorationLens = binder.decorationLens()
            val property = KeyableEdgeDecoration::size
            element = PropertyLens(SceneElement::class, property.returnType, decorationLens, property)
                .modify(el, SizeKeyableUpdate(scene, el, track, value)) as SceneElement
        }
        return element
    }
}

/** Reacts to spinner changes of a numeric parameter. */
internal class SpinnerValueListener(
    private val step: Float,
    private val parameter: UserParameter,
    private val track: Track,
    private val holder: ParameterRowHolder,
    private val valueView: TextView,
    private val binder: ParameterBinder
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // The spinner's integer position is scaled by step and then clamped; for example, position
        // 37 with step 0.5 gives 18.5, which becomes 10 if maxValue is 10.
        val coerced = (value * step).coerceIn(
            (parameter as UserParameter.Spinner).minValue,
            (parameter as UserParameter.Spinner).maxValue
        )
        // The row's display is updated with the clamped value, so what is shown matches what is
        // written to the scene.
        ParameterRowHolder.updateSliderState(track, parameter, holder, valueView, coerced)
        EditFragmentHelper.updateScene(track, SpinnerSceneUpdate(parameter, binder, track, coerced))
    }
}

/**
 * Tapping a row selects its parameter through the same selectParameter call that
 * TrackingStartListener makes when a drag begins.
 */
internal class ParameterClickListener(
    private val track: Track,
    private val parameter: UserParameter,
    private val binder: ParameterBinder,
    private val valueView: TextView,
    private val itemView: View,
    private val parameterId: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        ParameterRowHolder.selectParameter(track, parameter, binder, valueView, itemView, parameterId)
    }
}

/** Switches the point spinner to edit the X coordinate. */
internal class XAxisClickListener(
    private val binder: ParameterBinder,
    private val track: Track,
    private val parameter: UserParameter,
    private val xView: TextView,
    private val yView: TextView,
    private val spinner: ValueSpinner,
    private val needleColor: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Reads the decoration's offset at the keyframe time. If there is no decoration or no
        // offset, it falls back to the Point parameter's default, and the cast throws for any
        // other parameter kind.
        val point = binder.currentDecoration()?.offset?.valueAtTime(EditFragmentHelper.keyframeTime(track))
            ?: (parameter as UserParameter.Point).defaultValue
        xView.isActivated = true
        yView.isActivated = false
        // The X axis uses the needle color it was given, while the Y listener always sets -1.
        spinner.needleColor = needleColor
        // The spinner holds integers, so a coordinate of 12.6 shows as 13.
        spinner.value = point.x.roundToInt()
        spinner.invalidate()
    }
}

/** Switches the point spinner to edit the Y coordinate. */
internal class YAxisClickListener(
    private val binder: ParameterBinder,
    private val track: Track,
    private val parameter: UserParameter,
    private val xView: TextView,
    private val yView: TextView,
    private val spinner: ValueSpinner
) : View.OnClickListener {
    override fun onClick(view: View) {
        val point = binder.currentDecoration()?.offset?.valueAtTime(EditFragmentHelper.keyframeTime(track))
            ?: (parameter as UserParameter.Point).defaultValue
        xView.isActivated = false
        yView.isActivated = true
        // Unlike the X listener, no color is passed in here; the value is fixed.
        spinner.needleColor = -1
        spinner.value = point.y.roundToInt()
        spinner.invalidate()
    }
}

/** Called when spinner dragging starts: selects the parameter and opens an edit session. */
internal class TrackingStartListener(
    private val sessionRef: Ref.ObjectRef<ProgressDialogs.ActiveAnimation>,
    private val track: Track,
    private val parameter: UserParameter,
    private val binder: ParameterBinder,
    private val valueView: TextView,
    private val itemView: View,
    private val parameterId: String
) : () -> Unit {
    override fun invoke() {
        ParameterRowHolder.selectParameter(track, parameter, binder, valueView, itemView, parameterId)
        // The session is stored in the shared ref so that TrackingStopListener can stop the same
        // session later.
        sessionRef.element = EditFragmentHelper.startSession(track)
        // The adjusting flag stays true for the whole drag, and TrackingStopListener resets it.
        Track.setAdjusting(track, true)
    }
}

/** Called when spinner dragging stops: closes the edit session. */
internal class TrackingStopListener(
    private val sessionRef: Ref.ObjectRef<ProgressDialogs.ActiveAnimation>,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        // If no session was ever stored, only the adjusting flag is reset.
        sessionRef.element?.stop()
        Track.setAdjusting(track, false)
    }
}

/** Writes a new offset at the current time into a keyable. */
internal class OffsetKeyableUpdate(
    private val scene: Scene,
    private val element: SceneElement,
    private val track: Track,
    private val point: Vector2D
) : (Keyable<Vector2D>) -> Keyable<Vector2D> {
    override fun invoke(it: Keyable<Vector2D>): Keyable<Vector2D> {
        // The whole Vector2D is written as one keyed value, so the axis the spinner did not change
        // must already carry its current value.
        return it.copyWithValueForTime(scene, element, EditFragmentHelper.keyframeTime(track), point)
    }
}

/** Applies a new offset to the edge decoration of a scene element. */
internal class OffsetSceneUpdate(
    private val binder: ParameterBinder,
    private val track: Track,
    private val point: Vector2D
) : (Scene, SceneElement) -> SceneElement {
    override fun invoke(scene: Scene, el: SceneElement): SceneElement {
        // This lens targets the offset keyable, in the same way OffsetSpinnerListener builds its
        // own lens for reading.
        val decorationLens = binder.decorationLens()
        val property = KeyableEdgeDecoration::offset
        return PropertyLens(SceneElement::class, property.returnType, decorationLens, property)
            .modify(el, OffsetKeyableUpdate(scene, el, track, point)) as SceneElement
    }
}

/** Reacts to spinner changes of a point parameter, editing whichever axis is active. */
internal class OffsetSpinnerListener(
    private val binder: ParameterBinder,
    private val track: Track,
    private val xView: TextView,
    private val yView: TextView
) : (Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Int) {
        // The lens is built before the selection check, but it is used only once an element
        // exists.
        val decorationLens = binder.decorationLens()
        val property = KeyableEdgeDecoration::offset
        val offsetLens: Lens<SceneElement, *> = PropertyLens(SceneElement::class, property.returnType, decorationLens, property)
        // With no selected element, nothing is shown or written. The current value is read at
        // fractionalTime(currentTime), while OffsetKeyableUpdate writes at the keyframe time.
        val element = EditFragmentHelper.selectedElement(track) ?: return
        val current = (offsetLens.get(element) as Keyable<Vector2D>)
            .valueAtTime(element.fractionalTime(EditFragmentHelper.currentTime(track)))
        // The activated axis takes the spinner value and the other axis keeps its current value;
        // for example, with X active, value 40 and current (10, 25), the result is (40, 25).
        val point = if (xView.isActivated) {
            Vector2D(value.toFloat(), current.y)
        } else {
            Vector2D(current.x, value.toFloat())
        }
        // Both labels are refreshed, so the inactive axis also shows its rounded current value.
        xView.text = point.x.roundToInt().toString()
        yView.text = point.y.roundToInt().toString()
        EditFragmentHelper.updateScene(track, OffsetSceneUpdate(binder, track, point))
    }
}

/** Maps the chosen option to its edge decoration direction. */
internal class DirectionChoiceUpdate(
    private val choice: ChoiceInfo
) : (EdgeDecorationDirection) -> EdgeDecorationDirection {
    override fun invoke(it: EdgeDecorationDirection): EdgeDecorationDirection {
        // The incoming direction is ignored, and choice.value is used as an index into the enum's
        // declaration order. An index outside that range throws ArrayIndexOutOfBoundsException.
        return EdgeDecorationDirection.values()[choice.value]
    }
}
