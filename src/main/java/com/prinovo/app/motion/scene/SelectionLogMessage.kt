/*
 * Lazily builds a debug message naming an element and whether the selection directly selects it,
 * checked at invoke time.
 */
package com.prinovo.app.motion.scene

private class SelectionLogMessage(
    private val element: SceneElement,
    private val selection: SceneSelection
) : () -> String {
    override fun invoke(): String = "renderAsShapeElementSelection IN[${element.id}]; directSel=${selection.isElementDirectlySelected(element.id)}"
}
