/*
 * Opens the detail screen for the effect at a position. In one transaction it removes any fragment
 * tagged "EffectDetail" and adds a new EffectDetailFragment over android.R.id.content.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.visualEffectAtPosition
import effectdetail.EffectDetailFragment
import kotlin.Unit

internal class ShowEffectDetailAction(
    val fragment: EffectsFragment,
    val element: SceneElement,
    val position: Int
) : Function0<Unit> {
    override fun invoke() {
        // If the fragment has no fragment manager, nothing is shown.
        fragment.fragmentManager?.beginTransaction()?.also { ft ->
            fragment.fragmentManager?.findFragmentByTag("EffectDetail")?.also { old ->
                ft.remove(old)
            }
            ft.addToBackStack(null)
            // Only the effect's id comes from the reference, and the other arguments are fixed.
            val ref = element.visualEffectAtPosition(position)
            ft.add(
                android.R.id.content,
                EffectDetailFragment.newInstance(ref.id, 0, 0, "", true))
                .addToBackStack("EffectDetail")
                .commit()
        }
    }

}
