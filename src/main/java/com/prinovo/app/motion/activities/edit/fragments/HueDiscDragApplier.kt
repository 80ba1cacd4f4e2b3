/*
 * Turns the hue disc's current position into a Vector3D and writes it into one element's hue-disc
 * parameter. Called as a (Scene, SceneElement) -> SceneElement function, it first refreshes
 * valueText through ParamRowBinder.bindHueDisc. It then chains the holder's property accessor, an
 * entry keyed by disc.name and Vec3ValueAccessor into one accessor. Finally it updates the element
 * through that chain, with copyWithValueForTime producing the new vec3D keyable.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.widget.TextView
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.widget.HueDiscView
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.app.motion.lens.MapEntryLens as BoundPropertyBinding
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

/**
 * Hue and strength are read again on each invoke, so repeated calls during a drag pick up the
 * latest disc position. The third component is always the alpha given here.
 * accessor.type.arguments[0].type!! throws if that first type argument is a star projection.
 */
internal class HueDiscDragApplier(
    private val hueDisc: HueDiscView,
    private val alpha: Float,
    private val holder: EditFragment2.ParamItemHolder,
    private val disc: UserParameter.HueDisc,
    private val fragment: EditFragment2,
    private val valueText: TextView
) : (Scene, SceneElement) -> SceneElement {


    // Shows the disc's current value, then writes it into the parameter's vec3D keyable
    override fun invoke(scene: Scene, el: SceneElement) =
        hueDisc.run { Vector3D(hue, strength, alpha) }.let { vector ->
                EditFragment2.ParamItemHolder.ParamRowBinder.bindHueDisc(disc, valueText, vector) to vector }
            .let { (_, vector) ->
                holder.propertyAccessor().let { accessor ->
                        (disc.name to KeyableUserParameterValue(0f))
                            .let { pair ->
                                BoundPropertyBinding(SceneElement::class, accessor.type.arguments[0].type!!, accessor, pair.first, pair.second)
                                    .let { PropertyAccessor2(SceneElement::class, Vec3ValueAccessor.returnType, it, Vec3ValueAccessor)
                                }
                            }
                    }
                    .update(el) { it.copyWithValueForTime(scene, el, EditFragmentHelper.editorFor(fragment), vector) }
            }
}
