/*
 * Element updaters and helpers for editing the contour knots of a SceneElement outline. Each
 * updater has the form (Scene, SceneElement) -> SceneElement and reaches into the element through
 * a lens chain: outline, then contours, then one contour by index, then its knots, then one knot
 * or its point. MultiSelectPointMover offsets either one knot's point or every multi-selected knot
 * of a contour, depending on the holder's selection at call time. Other updaters remove an indexed
 * item, clear a knot's curveIn, or drop the holder's selected knots from a contour. The property
 * objects are hand-built property references that supply the steps of the lens chains.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.ControlHandle
import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.KeyableVector2D
import com.prinovo.app.motion.scene.OptionalKeyableVector2D
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithComputedValueForTime
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import app.preview.gesture.TouchEventWrapper
import kotlin.jvm.internal.PropertyReference1Impl
import com.prinovo.app.motion.lens.IndexLens
import com.prinovo.app.motion.lens.PropertyLens as NestedPropertyAccessor
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import com.prinovo.app.motion.lens.KeyablePathRoot as RootPropertyAccessor

    /**
     * Log message that is built only when invoked; it reports the touch position, the given best
     * index, distance and handle, the touch radius and the fragment's projectPixelsPerDp.
     */
    public class PreviewClickLogMessage(
        private val touch: @ParameterName(name = "touch") TouchEventWrapper,
        private val bestIdx: Int,
        private val bestDist: Float,
        private val bestHandle: @ParameterName(name = "bestHandle") ControlHandle,
        private val touchRadius: Float,
        private val fragment: EditFragment,
    ) : () -> String {
        public override operator fun invoke(): String =
            ( "EditPoints:onPreviewClick( " + this.touch.getPosition().x + ", " + this.touch.getPosition().y + " ) " +
                    "bestIdx=" + this.bestIdx + " bestDist=" + this.bestDist + ", bestHandle=" +
                    this.bestHandle + " touchRadius=" + this.touchRadius + " " +
                    "projectPixelsPerDp=" + EditFragmentHelper.projectPixelsPerDp(this.fragment) )
    }

    /**
     * Removes from the element the item that the index lens points at.
     */
    public class KnotSelectorTransform(
        private val selector: IndexLens<SceneElement, KeyableCBKnot>,
    ) : (Scene, SceneElement) -> SceneElement {
        public override operator fun invoke(_scene_: Scene, element: SceneElement): SceneElement =
            this.selector.remove(element)
    }

    /**
     * Property reference to KeyableCBKnot.p, the knot's keyable point.
     */
    public object KnotPointGetter : PropertyReference1Impl(KeyableCBKnot::class.java, "p",
            "getP()Lcom/prinovo/app/motion/scene/KeyableVector2D;", 0) {
        public override fun `get`(receiver: Any?): Any? = (receiver as KeyableCBKnot).p
    }

    /**
     * pointIndex picks the contour in outline.contours and otherIndex picks the knot inside it;
     * offset is added to the point, and radius is passed on to copyWithComputedValueForTime.
     */
    public class MultiSelectPointMover(
        private val holder: SceneHolder,
        private val pointIndex: Int,
        private val otherIndex: Int,
        private val radius: Float,
        private val offset: Vector2D,
    ) : (Scene, SceneElement) -> SceneElement {
        public override operator fun invoke(scene: Scene, element: SceneElement): SceneElement {
            // The holder's selection is read on every call, so the selection at update time
            // decides which branch runs.
            val selectedIndices: Set<Int> = this.holder.selection.multiSelectPoints
            return when {
                // True when the selection set is empty, meaning there is no multi-selection.
                !selectedIndices.isNotEmpty() -> {
                    // Moves only the point of knot otherIndex in contour pointIndex
                    val outlineLens = RootPropertyAccessor(SceneElement::class, OutlineSelector.returnType,
                            OutlineSelector)
                    // Each lens takes the previous one as its parent and extends the path by one
                    // step.
                    val contoursLens = NestedPropertyAccessor(SceneElement::class,
                            ContoursSelector.returnType, outlineLens, ContoursSelector)
                    // The indexed lens's element type is the first type argument of the contours
                    // list type; !! throws if that projection is a star.
                    val contourLens = IndexLens(SceneElement::class,
                            contoursLens.type.arguments[0].type!!, contoursLens, this.pointIndex)
                    val knotsLens = NestedPropertyAccessor(SceneElement::class, KnotsSelector.returnType,
                            contourLens, KnotsSelector)
                    // otherIndex picks one knot of the contour chosen by pointIndex.
                    val knotLens = IndexLens(SceneElement::class,
                            knotsLens.type.arguments[0].type!!, knotsLens, this.otherIndex)
                    val pointLens = NestedPropertyAccessor(SceneElement::class,
                            KnotPointSelector.returnType, knotLens, KnotPointSelector)
                    // Unchecked cast to the typed lens; OffsetKeyableVector2D then shifts the
                    // point, e.g. offset (5, -3) moves (100, 40) to (105, 37).
                    @Suppress("UNCHECKED_CAST")
                    (pointLens as PropertyAccessor<SceneElement, KeyableVector2D>).modify(element, OffsetKeyableVector2D(scene, element, this.radius, this.offset))
                }
                else -> {
                    // Moves every selected knot of contour pointIndex
                    val outlineLens = RootPropertyAccessor(SceneElement::class, OutlineGetter.returnType,
                            OutlineGetter)
                    val contoursLens = NestedPropertyAccessor(SceneElement::class,
                            ContoursGetter.returnType, outlineLens, ContoursGetter)
                    val contourLens = IndexLens(SceneElement::class,
                            contoursLens.type.arguments[0].type!!, contoursLens, this.pointIndex)
                    // This branch stops at the knots list, so every selected index can be offset
                    // in a single pass.
                    val knotsLens = NestedPropertyAccessor(SceneElement::class,
                            CubicSplineKnotsSelector.returnType, contourLens, CubicSplineKnotsSelector)
                    @Suppress("UNCHECKED_CAST")
                    (knotsLens as PropertyAccessor<SceneElement, List<KeyableCBKnot>>).modify(element, OffsetSelectedKnots(selectedIndices, scene, element,
                            this.radius, this.offset))
                }
            }
        }

        private object OutlineGetter : PropertyReference1Impl(SceneElement::class.java, "outline",
                "getOutline()Lcom/prinovo/app/motion/scene/KeyableCompoundCubicBSpline;", 0) {
            public override fun `get`(receiver: Any?): Any? = (receiver as SceneElement).outline
        }

        private object ContoursGetter : PropertyReference1Impl(KeyableCompoundCubicBSpline::class.java,
                "contours", "getContours()Ljava/util/List;", 0) {
            public override fun `get`(receiver: Any?): Any? =
                (receiver as KeyableCompoundCubicBSpline).contours
        }

        private object CubicSplineKnotsSelector : PropertyReference1Impl(KeyableCubicBSpline::class.java,
                "knots", "getKnots()Ljava/util/List;", 0) {
            public override fun `get`(receiver: Any?): Any? = (receiver as KeyableCubicBSpline).knots
        }

        /**
         * Maps the knot list: a knot whose index is in selectedIndices gets its point offset, and
         * every other knot is kept as it is; selected indices past the end of the list match
         * nothing.
         */
        private class OffsetSelectedKnots(
            private val selectedIndices: Set<Int>,
            private val scene: Scene,
            private val element: SceneElement,
            private val radius: Float,
            private val offset: Vector2D,
        ) : (List<KeyableCBKnot>) -> List<KeyableCBKnot> {
            public override operator fun invoke(it: List<KeyableCBKnot>): List<KeyableCBKnot> =
                it.mapIndexed { index, knot ->
                    if (this.selectedIndices.contains(index)) {
                        // Computes the new point from the current one with KnotOffsetFunction;
                        // scene, element and radius are passed straight through, and the result is
                        // cast back to KeyableVector2D.
                        knot.copy(p = knot.p.copyWithComputedValueForTime(this.scene, this.element,
                                this.radius, KnotOffsetFunction(this.offset)) as KeyableVector2D)
                    } else {
                        knot
                    }
                }

            /**
             * Adds offset component by component, e.g. (2, 3) + (1, -1) = (3, 2).
             */
            private class KnotOffsetFunction(private val offset: Vector2D) : (Vector2D) -> Vector2D {
                public override operator fun invoke(it: Vector2D): Vector2D =
                    Vector2D(it.x + this.offset.x, it.y + this.offset.y)
            }
        }

        /**
         * Reference to SceneElement.outline used by the single-knot branch; OutlineGetter serves
         * the multi-select branch.
         */
        private object OutlineSelector : PropertyReference1Impl(SceneElement::class.java, "outline",
                "getOutline()Lcom/prinovo/app/motion/scene/KeyableCompoundCubicBSpline;", 0) {
            public override fun `get`(receiver: Any?): Any? = (receiver as SceneElement).outline
        }

        private object ContoursSelector : PropertyReference1Impl(KeyableCompoundCubicBSpline::class.java,
                "contours", "getContours()Ljava/util/List;", 0) {
            public override fun `get`(receiver: Any?): Any? =
                (receiver as KeyableCompoundCubicBSpline).contours
        }

        private object KnotsSelector : PropertyReference1Impl(KeyableCubicBSpline::class.java, "knots",
                "getKnots()Ljava/util/List;", 0) {
            public override fun `get`(receiver: Any?): Any? = (receiver as KeyableCubicBSpline).knots
        }

        private object KnotPointSelector : PropertyReference1Impl(KeyableCBKnot::class.java, "p",
                "getP()Lcom/prinovo/app/motion/scene/KeyableVector2D;", 0) {
            public override fun `get`(receiver: Any?): Any? = (receiver as KeyableCBKnot).p
        }

        /**
         * Single-point counterpart of OffsetSelectedKnots: applies Vector2DOffsetFunction to one
         * keyable point through copyWithComputedValueForTime.
         */
        private class OffsetKeyableVector2D(
            private val scene: Scene,
            private val element: SceneElement,
            private val radius: Float,
            private val offset: Vector2D,
        ) : (KeyableVector2D) -> KeyableVector2D {
            public override operator fun invoke(it: KeyableVector2D): KeyableVector2D =
                it.copyWithComputedValueForTime(this.scene, this.element, this.radius,
                        Vector2DOffsetFunction(this.offset)) as KeyableVector2D

            private class Vector2DOffsetFunction(private val offset: Vector2D) : (Vector2D) -> Vector2D {
                public override operator fun invoke(it: Vector2D): Vector2D =
                    Vector2D(it.x + this.offset.x, it.y + this.offset.y)
            }
        }
    }

    /**
     * Sets the curveIn of the knot reached by accessor to OptionalKeyableVector2D.NONE.
     */
    public class CurveInResetter(
        private val accessor: PropertyAccessor<SceneElement, KeyableCBKnot>,
    ) : (Scene, SceneElement) -> SceneElement {
        /**
         * The curveIn lens is built on each call by extending the caller's knot lens with
         * CurveInGetter.
         */
        public override operator fun invoke(_scene_: Scene, element: SceneElement): SceneElement =
            NestedPropertyAccessor(SceneElement::class, CurveInGetter.returnType, this.accessor, CurveInGetter)
                .set(element, OptionalKeyableVector2D.NONE)

        private object CurveInGetter : PropertyReference1Impl(KeyableCBKnot::class.java, "curveIn",
                "getCurveIn()Lcom/prinovo/app/motion/scene/OptionalKeyableVector2D;", 0) {
            public override fun `get`(receiver: Any?): Any? = (receiver as KeyableCBKnot).curveIn
        }
    }

    /**
     * Translates a vector by offset, component by component.
     */
    private class Vector2DTranslateFunction(private val offset: Vector2D) : (Vector2D) -> Vector2D {
        public override operator fun invoke(it: Vector2D): Vector2D =
            Vector2D(it.x + this.offset.x, it.y + this.offset.y)
    }

    /**
     * Property reference to KeyableCBKnot.curveIn.
     */
    private object CurveInSelector : PropertyReference1Impl(KeyableCBKnot::class.java, "curveIn",
            "getCurveIn()Lcom/prinovo/app/motion/scene/OptionalKeyableVector2D;", 0) {
        public override fun `get`(receiver: Any?): Any? = (receiver as KeyableCBKnot).curveIn
    }

    /**
     * Applies HolderSelection to the contour reached by transform. This drops the multi-selected
     * knots, or the single selected point when there is no multi-selection, and the selection is
     * read from holder when the updater runs.
     */
    private class SceneElementTransform(
        private val transform: PropertyAccessor<SceneElement, KeyableCubicBSpline>,
        private val holder: SceneHolder,
    ) : (Scene, SceneElement) -> SceneElement {
        public override operator fun invoke(_scene_: Scene, element: SceneElement): SceneElement =
            this.transform.modify(element, HolderSelection(this.holder))
    }

    /**
     * Property reference to KeyableCubicBSpline.knots.
     */
    private object CubicSplineKnotsGetter : PropertyReference1Impl(KeyableCubicBSpline::class.java,
            "knots", "getKnots()Ljava/util/List;", 0) {
        public override fun `get`(receiver: Any?): Any? = (receiver as KeyableCubicBSpline).knots
    }
