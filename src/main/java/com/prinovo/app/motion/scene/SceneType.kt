/*
 * Two scene kinds, each carrying a lowercase text label.
 */
package com.prinovo.app.motion.scene

enum class SceneType(val label: String) {
    SCENE("scene"),
    ELEMENT("element")
}
