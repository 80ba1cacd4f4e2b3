/*
 * Models a UI control as either a bounded numeric slider or a two-state switch whose label depends
 * on its mode.
 */
package com.prinovo.app.motion.scene.animators

import android.content.Context

sealed class UIControl {
    data class Slider(val min: Double, val max: Double, val steps: Int) : UIControl()
    data class Switch(val getLabel: (context: Context, mode: Boolean) -> String) : UIControl()
}
