/*
 * A stateless object that forwards one property read from a scene element.
 */
package app.motion.ui

import com.prinovo.app.motion.scene.SceneElement

// Get userElementParamValues from SceneElement
object SceneElementParamsGetter3 {
    /**
     * The result type is inferred, so it changes along with the property.
     */
    fun get(element: SceneElement) = element.userElementParamValues
}
