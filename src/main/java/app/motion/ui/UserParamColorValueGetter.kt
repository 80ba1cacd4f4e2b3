package app.motion.ui

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

// Reads the keyable color value of a user parameter
object UserParamColorValueGetter {
    /**
     * Inferred return type tracks colorValue; no conversion or null handling here.
     */
    fun get(value: KeyableUserParameterValue) = value.colorValue
}
