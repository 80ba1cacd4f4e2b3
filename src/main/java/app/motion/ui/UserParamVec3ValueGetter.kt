package app.motion.ui

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

// Reads the keyable 3D vector value of a user parameter
object UserParamVec3ValueGetter {
    /**
     * Inferred return type tracks vec3DValue; no conversion or null handling here.
     */
    fun get(value: KeyableUserParameterValue) = value.vec3DValue
}
