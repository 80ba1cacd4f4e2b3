package app.motion.ui

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

// Reads the keyable 2D vector value of a user parameter
object UserParamVec2ValueGetter {
    /**
     * Inferred return type tracks vec2DValue; no conversion or null handling here.
     */
    fun get(value: KeyableUserParameterValue) = value.vec2DValue
}
