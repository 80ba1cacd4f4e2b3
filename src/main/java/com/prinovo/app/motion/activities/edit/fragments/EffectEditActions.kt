/*
 * Small callable objects used by the effect editor. Each one either changes a scene element or
 * sends the element's visual effects to SceneEditCommitter. PasteEffectsAction gives copied
 * effects new instance ids, appends them and commits the result. The commit classes send the
 * element's effects in order, with or without the ids in EffectIdSets.excludedEffectIds(). The
 * updaters write a keyed value at the fragment's current time. Vec2ParameterUpdate chains
 * accessors from effect to parameter map to named parameter to its Vector2D value.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.lens.MapEntryLens as NamedPropertyAccessor
import com.prinovo.app.motion.lens.Lens as PropertyAccessor
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2
import com.prinovo.account.LicenseBenefit
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.Quaternion
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.visualEffectsInOrder
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import com.prinovo.app.motion.scene.visualeffect.nextEffectInstanceId
import app.account.billing.EffectIdSets
import kotlin.jvm.internal.PropertyReference1Impl
import kotlin.math.max
import app.motion.ui.SceneEditCommitter


/**
 * Copies a list of effects into an element under fresh instance ids, leaving the scene argument
 * unused.
 */
internal class PasteEffectsAction(private val effects: List<KeyableVisualEffectRef>) : (Scene, SceneElement) -> SceneElement {
    override fun invoke(p1: Scene, el: SceneElement): SceneElement {
        // Starts one past the highest existing key, or at 1 when the element has no effects. Keys
        // {3, 7} give 8.
        var id = (el.visualEffects.keys.maxOrNull() ?: 0L) + 1L
        // Takes the larger of that and nextEffectInstanceId(): with keys {3, 7} and a result of
        // 10, pasting starts at 10. Either way the new ids are above every existing key, so the
        // map addition below replaces nothing.
        id = max(id, nextEffectInstanceId())

        val newEffects = effects.map {
            // The left `id` is read before `id++` runs, so the map key and the copied effect's id
            // are the same instanceId. The counter then moves on for the next effect.
            id to it.copy(instanceId = id++)
        }
        // Pasted effects go to the end of the draw order, in the order they were given.
        return el.copy(
            visualEffects = el.visualEffects + newEffects,
            visualEffectOrder = el.visualEffectOrder + newEffects.map { it.first }
        ).also {
            // The committed element is the same one returned to the caller.
            SceneEditCommitter.commitElement(it,"pasteEffects")
        }
    }
}

/**
 * Recommits the captured element's effects whenever the benefit set changes. The new set itself is
 * ignored, so every change triggers the same commit.
 */
internal class LicenseBenefitsChangeHandler(private val element: SceneElement) : (Set<LicenseBenefit>) -> Unit {
    override fun invoke(p1: Set<LicenseBenefit>) = onLicenseBenefitsChanged(p1)

    private fun onLicenseBenefitsChanged(@Suppress("UNUSED_PARAMETER") newBenefits: Set<LicenseBenefit>) {
        SceneEditCommitter.commitVisualEffects(element.visualEffectsInOrder)
    }
}

/**
 * Leaves out effects whose id is in EffectIdSets.excludedEffectIds(). That set is read again for
 * each effect on every call.
 */
internal class CommitVisualEffectsExcludingHidden(private val element: SceneElement) : () -> Unit {
    override fun invoke() {
        SceneEditCommitter.commitVisualEffects(element.visualEffectsInOrder.filterNot { it.id  in EffectIdSets.excludedEffectIds() })
    }
}

internal class CommitVisualEffectsExcludingHidden2(private val element: SceneElement) : () -> Unit {
    override fun invoke() {
        SceneEditCommitter.commitVisualEffects(element.visualEffectsInOrder.filterNot { it.id  in EffectIdSets.excludedEffectIds() })
    }
}

internal class CommitVisualEffectsInOrder(private val element: SceneElement) : () -> Unit {
    override fun invoke() {
        SceneEditCommitter.commitVisualEffects(element.visualEffectsInOrder)
    }
}

/**
 * Writes a fixed quaternion into a keyable at the fragment's time, which is read when invoked
 * rather than when built.
 */
internal class QuaternionValueUpdater(
    private val scene: Scene,
    private val element: SceneElement,
    private val fragment: EditFragment,
    private val quaternion: Quaternion
) : (Keyable<Quaternion>) -> Keyable<Quaternion> {
    override fun invoke(it: Keyable<Quaternion>) = it.copyWithValueForTime(scene, element, fragment.currentTime(), quaternion)
}

internal class Vec2ParameterUpdate(
    private val effectAccessor: PropertyAccessor<SceneElement, KeyableVisualEffectRef>,
    private val parameter: UserParameter,
    private val fragment: EditFragment,
    private val vector: Vector2D
) : (Scene, SceneElement) -> SceneElement {

    /**
     * Builds a lens path of effect, parameters map, the entry named by parameter.name, then
     * vec2DValue. It then performs two writes through it.
     */
    override fun invoke(scene: Scene, element: SceneElement): SceneElement {
        val locallyAppliedAccessor = PropertyAccessor2(
            SceneElement::class, LocallyAppliedGetter.returnType, effectAccessor, LocallyAppliedGetter
        )
        val parametersAccessor = PropertyAccessor2(
            SceneElement::class, VisualEffectParametersGetter.returnType, effectAccessor, VisualEffectParametersGetter
        )
        val parameterType = parametersAccessor.type.arguments[0].type!!
        val parameterAccessor = NamedPropertyAccessor<SceneElement, KeyableUserParameterValue>(
            SceneElement::class, parameterType, parametersAccessor, parameter.name
        )
        val vec2DAccessor = PropertyAccessor2(
            SceneElement::class, Vec2DValueGetter.returnType, parameterAccessor, Vec2DValueGetter
        )
        // Mark the effect as locally applied before writing the new value
        val appliedElement = locallyAppliedAccessor.set(element, true)
        // The modify runs on appliedElement, so the returned element carries both the
        // locallyApplied flag and the new vector. The cast only loosens the updater's type to
        // match modify.
        return vec2DAccessor.modify(appliedElement, Vec2ValueUpdater(scene, element, fragment, vector) as (Any?) -> Any?) as SceneElement
    }

    private class Vec2ValueUpdater(
        private val scene: Scene,
        private val element: SceneElement,
        private val fragment: EditFragment,
        private val vector: Vector2D
    ) : (Keyable<Vector2D>) -> Keyable<Vector2D> {
        override fun invoke(it: Keyable<Vector2D>) = it.copyWithValueForTime(scene, element, fragment.currentTime(), vector)
    }

    /**
     * Property references that read locallyApplied, parameters and vec2DValue. Their returnType
     * sets each accessor's type. Their get casts the receiver, so a receiver of any other type
     * throws ClassCastException.
     */
    private object LocallyAppliedGetter : PropertyReference1Impl(
        KeyableVisualEffectRef::class.java,
        "locallyApplied",
        "getLocallyApplied()Z",
        0
    ) {
        override operator fun get(receiver: Any?) = (receiver as KeyableVisualEffectRef).locallyApplied
    }

    private object VisualEffectParametersGetter : PropertyReference1Impl(
        KeyableVisualEffectRef::class.java, "parameters", "getParameters()Ljava/util/Map;", 0
    ) {
        override operator fun get(receiver: Any?) = (receiver as KeyableVisualEffectRef).parameters
    }

    private object Vec2DValueGetter : PropertyReference1Impl(
        KeyableUserParameterValue::class.java,
        "vec2DValue",
        "getVec2DValue()Lcom/prinovo/app/motion/scene/Keyable;",
        0
    ) {
        override operator fun get(receiver: Any?) = (receiver as KeyableUserParameterValue).vec2DValue
    }
}

/**
 * Defers building the drag log text until the message is actually invoked.
 */
internal class OrientationDragLogMessage(
    private val curValue: Quaternion,
    private val newValue: Quaternion,
    private val orientation: Quaternion
) : () -> String {
    override fun invoke(): String = "OrientationDrag: curValue=$curValue newValue=$newValue orientation=$orientation"
}
