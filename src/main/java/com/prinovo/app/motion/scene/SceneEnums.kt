package com.prinovo.app.motion.scene

/**
 * What an element is; its tag name in a project file is [serialName]. Shapes and drawings can be
 * filled with an image or a video; scene elements hold a nested scene.
 */
enum class SceneElementType(val serialName: String, val hasFillImage: Boolean = false, val hasFillVideo: Boolean = false, val hasNestedScene: Boolean = false) {
    Shape("shape", hasFillImage = true, hasFillVideo = true),
    Drawing("drawing", hasFillImage = true, hasFillVideo = true),
    Audio("audio"),
    Scene("scene", hasNestedScene = true),
    Camera("camera"),
    NullObject("null");

    /** Whether the element draws anything itself (audio, cameras and null objects do not). */
    fun isRenderable() = this != Audio && this != Camera && this != NullObject
}

/** True for element types with a fill of their own (a drawing's strokes, a nested scene's content). */
val SceneElementType.supportsIntrinsicFill: Boolean get() = this == SceneElementType.Drawing || this == SceneElementType.Scene

/** How an element is blended with what is below it. */
enum class BlendingMode {
    NORMAL, MULTIPLY, SCREEN, OVERLAY, DARKEN, LIGHTEN, COLOR_DODGE, COLOR_BURN, HARD_LIGHT,
    SOFT_LIGHT, DIFFERENCE, EXCLUSION, HUE, SATURATION, COLOR, LUMINOSITY, ADD, SUBTRACT
}

/** How a nested scene's own timing is fitted to the element that holds it. */
enum class ReTimingMethod { OFF, ADJUST_SPEED, FREEZE }

/** Whether a nested scene is rendered at its own fixed resolution or at the resolution it is shown at. */
enum class PrecomposeType { DYNAMIC, FIXED }

enum class DrawingTool { PEN, ERASER }

/** Where a border lies relative to the outline. */
enum class EdgeDecorationDirection { CENTER, INSIDE, OUTSIDE }

/** How the ends of an open stroked path are drawn. */
enum class StrokeEnd { NONE, ARROW, CIRCLE }

/** Which part of a knot is selected for editing. */
enum class ControlHandle { MAIN, IN, OUT, CURVE_OUT }

enum class Axis2D { X, Y }

/** The colour tag of a layer, shown in the timeline. */
enum class ElementTag(val colors: TagColors) {
    NONE(TagColors(SolidColor.GRAY)),
    RED(TagColors(SolidColor(0.9f, 0.3f, 0.3f))),
    ORANGE(TagColors(SolidColor(0.95f, 0.6f, 0.2f))),
    YELLOW(TagColors(SolidColor(0.95f, 0.85f, 0.3f))),
    GREEN(TagColors(SolidColor(0.35f, 0.8f, 0.4f))),
    BLUE(TagColors(SolidColor(0.3f, 0.55f, 0.95f))),
    PURPLE(TagColors(SolidColor(0.65f, 0.4f, 0.9f))),
}

data class TagColors(val primary: SolidColor)
