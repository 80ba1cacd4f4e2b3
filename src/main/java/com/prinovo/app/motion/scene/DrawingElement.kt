/*
 * Builds a Drawing-type SceneElement by passing each argument through unchanged and attaching
 * EMPTY_SCENE as its nested scene; it also holds module-wide drawing scratch objects.
 */
package com.prinovo.app.motion.scene

import android.net.Uri
import com.prinovo.nanovg.Paint
import com.prinovo.nanovg.NvgPath as Path

/**
 * A single Paint instance, shared by every caller in the module.
 */
internal val paint = Paint()
internal val scratchPath = Path()

/**
 * Fill color defaults to opaque white, with 1f in all four channels.
 */
fun DrawingElement(
    transform: KeyableTransform,
    startTime: Int,
    endTime: Int,
    fillColor: Keyable<SolidColor> = keyable(SolidColor(1f, 1f, 1f, 1f)),
    fillImage: Uri? = null,
    fillVideo: Uri? = null,
    id: Long = 0L,
    label: String = "",
    inTime: Int = 0,
    outTime: Int = Int.MAX_VALUE,
    fillType: FillType = FillType.INTRINSIC,
    loop: Boolean = false,
    blendingMode: BlendingMode = BlendingMode.NORMAL,
    drawing: Drawing = Drawing.EMPTY,
): SceneElement =
    SceneElement(type = SceneElementType.Drawing, startTime = startTime, endTime = endTime, id = id, label = label, transform = transform, fillColor = fillColor, fillImage = fillImage, fillVideo = fillVideo, fillType = fillType, inTime = inTime, outTime = outTime, loop = loop, blendingMode = blendingMode, nestedScene = EMPTY_SCENE, drawing = drawing)
