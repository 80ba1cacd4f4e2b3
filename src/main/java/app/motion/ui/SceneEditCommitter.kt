package app.motion.ui

import app.net.logDebug
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef

/**
 * Where the effect panels report what they did to a layer's effects, and the effect clipboard:
 * effects copied from one layer are pasted onto another from here.
 */
object SceneEditCommitter {
    /** The effects last copied; empty until something is copied. */
    var copiedEffects: List<KeyableVisualEffectRef> = emptyList()
        private set

    fun copyEffects(effects: List<KeyableVisualEffectRef>) {
        copiedEffects = effects
        logDebug { "copyEffects: ${effects.map { it.id }}" }
    }

    fun logEffectEdit(el: SceneElement, action: String, position: Int = -1, effectId: Long = -1L) {
        logDebug { "effectEdit: $action element=${el.id} position=$position effectId=$effectId effects=${el.visualEffectOrder}" }
    }

    fun commitElement(el: SceneElement, action: String) {
        logDebug { "commitElement: $action element=${el.id} effects=${el.visualEffectOrder}" }
    }

    fun commitVisualEffects(effects: List<KeyableVisualEffectRef>) {
        logDebug { "commitVisualEffects: ${effects.map { it.id }}" }
    }
}
