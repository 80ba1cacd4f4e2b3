package com.prinovo.app.motion.scene

/**
 * Defines the type of content used to fill a shape.
 */
enum class FillType {
    /** No fill. */
    NONE,
    /** A solid color fill. */
    COLOR,
    /** A media fill. */
    MEDIA,
    /** A gradient fill. */
    GRADIENT,
    /** The intrinsic fill. */
    INTRINSIC
}
