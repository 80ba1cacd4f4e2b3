/*
 * Same as OutlineRef: indexing with a scene element returns its outline.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.SceneElement

class OutlineRef2 {
    operator fun get(it: SceneElement) = it.outline
}
