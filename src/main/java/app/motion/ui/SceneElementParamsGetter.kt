/*
 * Stateless singleton accessor for a scene element's parameter values.
 */
package app.motion.ui

import com.prinovo.app.motion.scene.SceneElement

// Get userElementParamValues from SceneElement
object SceneElementParamsGetter {
    /**
     * The return type follows the property's declared type.
     */
    fun get(element: SceneElement) = element.userElementParamValues
}
