package app.ui.vectortext

import android.graphics.drawable.Drawable

/**
 * A class to hold information on a text view and the vector assets that should be drawn next to it.
 */
data class VectorTextViewParams(
    var drawableLeftRes: Int? = null,
    var drawableRightRes: Int? = null,
    var drawableBottomRes: Int? = null,
    var drawableTopRes: Int? = null,

    var drawableLeft: Drawable? = null,
    var drawableRight: Drawable? = null,
    var drawableBottom: Drawable? = null,
    var drawableTop: Drawable? = null,

    val compoundDrawablePadding: Int? = null,

    val iconWidth: Int? = null,
    val iconHeight: Int? = null,

    var compoundDrawablePaddingRes: Int? = null,

    var tintColor: Int? = null,

    var widthRes: Int? = null,
    var heightRes: Int? = null,

    // helper for when width and height are the same
    var squareSizeRes: Int? = null,
)
