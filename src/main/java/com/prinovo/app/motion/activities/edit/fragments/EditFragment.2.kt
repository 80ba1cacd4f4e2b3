package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithComputedOptionalValueForTime
import java.util.SortedSet

open class EditFragment {
    private var snapX = 0
    private var snapY = 0

    object SceneElementOutlineProperty {
        val outlineGetter = SceneElement::outline
    }
    object KeyableContoursProperty {
        val contoursGetter = KeyableCompoundCubicBSpline::contours
    }
    object KeyableKnotsProperty {
        val knotsGetter = KeyableCubicBSpline::knots
    }

    class SceneElementKnotShift(
        val firstIndex: Int,
        val secondIndex: Int,
        val time: Float,
        val offset: Vector2D
    ) :
        (Scene, SceneElement) -> SceneElement {
        /**
         * The shift is applied only at the given time, through
         * copyWithComputedOptionalValueForTime. The element is changed through the lens, and the
         * result is returned.
         */
        override fun invoke(sourceScene: Scene, sourceElement: SceneElement): SceneElement {
            // Lens: element.outline.contours[firstIndex].knots[secondIndex]
            val outlineLens = com.prinovo.app.motion.lens.KeyablePathRoot(SceneElement::class,
                SceneElementOutlineProperty.outlineGetter.returnType,
                SceneElementOutlineProperty.outlineGetter)
            val contoursLens = com.prinovo.app.motion.lens.PropertyLens(SceneElement::class,
                KeyableContoursProperty.contoursGetter.returnType,
                outlineLens, KeyableContoursProperty.contoursGetter)
            // The first type argument of the contours type becomes the type of the indexed lens. A
            // star-projected type would make the !! throw.
            val firstLens = com.prinovo.app.motion.lens.IndexLens(SceneElement::class,
                contoursLens.type.arguments[0].type!!,
                contoursLens, firstIndex)
            val knotsLens = com.prinovo.app.motion.lens.PropertyLens(SceneElement::class,
                KeyableKnotsProperty.knotsGetter.returnType,
                firstLens, KeyableKnotsProperty.knotsGetter)
            // The lens path is outline, contours[firstIndex], knots[secondIndex]. Each step is
            // built on the previous one, so the order cannot change.
            val actualLens = com.prinovo.app.motion.lens.IndexLens(SceneElement::class,
                knotsLens.type.arguments[0].type!!,
                knotsLens, secondIndex)

            // Both curveIn and curveOut get the same offset, so the knot moves as a whole with its
            // handles kept relative to each other. For example, a value of (10, 5) with offset (2,
            // -3) becomes (12, 2).
            return actualLens.modify(sourceElement){ originalKnot ->

                val curveInOffset = originalKnot.curveIn.copyWithComputedOptionalValueForTime(sourceScene, sourceElement, time){ value ->
                    Vector2D(value.x + offset.x, value.y + offset.y)
                }
                val curveOutOffset = originalKnot.curveOut.copyWithComputedOptionalValueForTime(sourceScene, sourceElement, time){ value ->
                    Vector2D(value.x + offset.x, value.y + offset.y)
                }
                originalKnot.copy(
                    curveIn = curveInOffset,
                    curveOut = curveOutOffset
                )
            }
        }
    }

    object SceneOutlineAccessorC {
        val outlineGetterD = SceneElement::outline
    }

    object KeyableContoursProperty3 {
        val contoursGetterC = KeyableCompoundCubicBSpline::contours
    }

    object KeyableKnotsAccessor {
        val knotsGetterA = KeyableCubicBSpline::knots
    }

    object KeyableCurveOutAccessor {
        val curveOutGetter = KeyableCBKnot::curveOut
    }

    class SceneElementCurveOutShift(
        val firstIndex: Int,
        val secondIndex: Int,
        val time: Float,
        val offset: Vector2D
    ) :
        (Scene, SceneElement) -> SceneElement {
        override fun invoke(sourceScene: Scene, sourceElement: SceneElement): SceneElement {
            // Lens: element.outline.contours[firstIndex].knots[secondIndex].curveOut
            val outlineLens = com.prinovo.app.motion.lens.KeyablePathRoot(SceneElement::class,
                SceneOutlineAccessorC.outlineGetterD.returnType,
                SceneOutlineAccessorC.outlineGetterD)
            val contoursLens = com.prinovo.app.motion.lens.PropertyLens(SceneElement::class,
                KeyableContoursProperty3.contoursGetterC.returnType,
                outlineLens, KeyableContoursProperty3.contoursGetterC)
            val firstLens = com.prinovo.app.motion.lens.IndexLens(SceneElement::class,
                contoursLens.type.arguments[0].type!!,
                contoursLens, firstIndex)
            val knotsLens = com.prinovo.app.motion.lens.PropertyLens(SceneElement::class,
                KeyableKnotsAccessor.knotsGetterA.returnType,
                firstLens, KeyableKnotsAccessor.knotsGetterA)
            val knotLens = com.prinovo.app.motion.lens.IndexLens(SceneElement::class,
                knotsLens.type.arguments[0].type!!,
                knotsLens, secondIndex)
            val actualLens = com.prinovo.app.motion.lens.PropertyLens(SceneElement::class,
                KeyableCurveOutAccessor.curveOutGetter.returnType,
                knotLens, KeyableCurveOutAccessor.curveOutGetter)

            // Only the outgoing handle moves here, and curveIn is left unchanged. This is what
            // lets the two handles of a knot differ.
            return actualLens.modify(sourceElement){ originalCurveOut ->
                originalCurveOut.copyWithComputedOptionalValueForTime(sourceScene, sourceElement, time){ value ->
                    Vector2D(value.x + offset.x, value.y + offset.y)
                }
            }
        }
    }

    /**
     * This lambda produces its log text only when invoked.
     */
    class TrackpadMotionLogMessage(
        val stopLocations: List<Vector2D>,
        val absStartLocation: Vector2D,
        val dxList: SortedSet<Float>,
        val dyList: SortedSet<Float>,
        val fragment: EditFragment
    ) :
        () -> String {
        /**
         * snapX and snapY are read from the fragment when the message is built, not when this
         * object is created, so they show the values current at logging time.
         */
        override fun invoke(): String {
            return "onStartTrackpadMotion: stopLocations=${stopLocations} absStartLocation=${absStartLocation} dxlist=$dxList dylist=$dyList snapX=${fragment.snapX} snapY=${fragment.snapY}"
        }

    }
}
