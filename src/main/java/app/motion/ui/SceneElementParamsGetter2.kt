/*
 * A single stateless accessor that exposes an element's parameter values.
 */
package app.motion.ui

import com.prinovo.app.motion.scene.SceneElement

// Get userElementParamValues from SceneElement
object SceneElementParamsGetter2 {
    /**
     * Reads the property again on each call, and this function caches nothing.
     */
    fun get(element: SceneElement) =
        element.userElementParamValues
}
