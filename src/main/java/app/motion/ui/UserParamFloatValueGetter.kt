package app.motion.ui

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

// Reads the keyable float value of a user parameter
object UserParamFloatValueGetter {
    /**
     * Return type is inferred, so it follows whatever type floatValue has.
     */
    fun get(value: KeyableUserParameterValue) = value.floatValue
}
