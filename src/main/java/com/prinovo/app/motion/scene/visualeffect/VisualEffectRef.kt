/*
 * Value record naming an effect by id, with string-keyed parameter values defaulting to empty,
 * plus render-group settings.
 */
package com.prinovo.app.motion.scene.visualeffect

import com.prinovo.app.motion.scene.userparam.UserParameterValue

data class VisualEffectRef(
    val id: String,
    val parameters: Map<String, UserParameterValue> = emptyMap(),
    val renderGroup: Int,
    val disabledRenderGroups: Set<Int>
)
