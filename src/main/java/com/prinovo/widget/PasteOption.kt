package com.prinovo.widget

/** A part of a layer's style that the copy/paste popup can paste on its own. */
enum class PasteOption {
    MoveAndTransform, ColorAndFill, BorderShadow, BlendingOpacity, TextStyle, Volume, Effects;

    var isEnabled = true
    var isActivated = false
}
