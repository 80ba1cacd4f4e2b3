/*
 * Delegated property that, after each surface assignment, passes a SurfaceChangeTask to the
 * player's runInRenderer with the new and old values.
 */
package com.prinovo.app.motion.scene

import android.view.Surface

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class SurfaceObserver(initialValue: Surface?, private val player: ScenePlayer) : ObservableProperty<Surface?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Surface?, newValue: Surface?) {
        // ObservableProperty calls afterChange on every assignment, even one that keeps the same
        // surface, so each assignment queues a task.
        player.runInRenderer(
            task = SurfaceChangeTask(player, newValue, oldValue)
        )
    }
}
