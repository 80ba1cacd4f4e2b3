package com.prinovo.app.motion.scene

/** A stroke, border or drop shadow of an element. */
data class KeyableEdgeDecoration(
    val enabled: Boolean = false,
    val color: Keyable<SolidColor> = KeyableSolidColor.BLACK,
    val size: Keyable<Float> = KeyableFloat.ZERO,
    val offset: Keyable<Vector2D> = KeyableVector2D.ZERO,
    val direction: EdgeDecorationDirection = EdgeDecorationDirection.CENTER,
    val cap: StrokeCap = StrokeCap.Butt,
    val join: StrokeJoin = StrokeJoin.Miter,
    val end: StrokeEnd = StrokeEnd.NONE,
) {
    companion object {
        val NONE = KeyableEdgeDecoration()
    }
}

/** The lens of a camera element; [fov] is the vertical field of view in degrees. */
data class CameraProperties(
    val fov: KeyableFloat = keyable(60f),
    val focusDistance: KeyableFloat = keyable(1000f),
    val focusDepthOfField: KeyableFloat = KeyableFloat.ZERO,
) {
    companion object {
        val DEFAULT = CameraProperties()
    }
}
