package com.prinovo.app.motion.scene

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue

private fun KeyableUserParameterValue.withTimes(f: (Float) -> Float) = copy(
    floatValue = floatValue.copyWithKeyframeTimes(f),
    colorValue = colorValue.copyWithKeyframeTimes(f),
    vec2DValue = vec2DValue.copyWithKeyframeTimes(f),
    vec3DValue = vec3DValue.copyWithKeyframeTimes(f),
    vec4DValue = vec4DValue.copyWithKeyframeTimes(f),
    quatValue = quatValue.copyWithKeyframeTimes(f),
    orientationValue = orientationValue.copyWithKeyframeTimes(f),
)

private fun KeyableEdgeDecoration.withTimes(f: (Float) -> Float) = copy(
    color = color.copyWithKeyframeTimes(f),
    size = size.copyWithKeyframeTimes(f),
    offset = offset.copyWithKeyframeTimes(f),
)

private fun OptionalKeyableVector2D.withTimes(f: (Float) -> Float) =
    (this as? KeyableVector2D)?.copyWithKeyframeTimes(f) as? KeyableVector2D ?: this

/** The element with the time of every keyframe of every keyable it holds mapped by [f]. */
fun copyAdjustingKeyframeTiming(el: SceneElement, f: (Float) -> Float): SceneElement = el.copy(
    transform = el.transform.run {
        copy(location.copyWithKeyframeTimes(f), pivot.copyWithKeyframeTimes(f), scale.copyWithKeyframeTimes(f),
            rotation.copyWithKeyframeTimes(f), opacity.copyWithKeyframeTimes(f))
    },
    fillColor = el.fillColor.copyWithKeyframeTimes(f),
    outline = KeyableCompoundCubicBSpline(el.outline.contours.map { c ->
        c.copy(knots = c.knots.map { k ->
            KeyableCBKnot(k.p.copyWithKeyframeTimes(f) as KeyableVector2D, k.curveIn.withTimes(f), k.curveOut.withTimes(f))
        })
    }),
    liveShape = el.liveShape.copy(paramValues = el.liveShape.paramValues.mapValues { it.value.withTimes(f) }),
    visualEffects = el.visualEffects.mapValues { (_, fx) -> fx.copy(parameters = fx.parameters.mapValues { it.value.withTimes(f) }) },
    userElementParamValues = el.userElementParamValues.mapValues { it.value.withTimes(f) },
    stroke = el.stroke.withTimes(f),
    borders = el.borders.map { it.withTimes(f) },
    dropShadow = el.dropShadow.withTimes(f),
    cameraProperties = el.cameraProperties.run {
        CameraProperties(fov.copyWithKeyframeTimes(f) as KeyableFloat, focusDistance.copyWithKeyframeTimes(f) as KeyableFloat,
            focusDepthOfField.copyWithKeyframeTimes(f) as KeyableFloat)
    },
)

/** The element over [start]..[end], its keyframes kept at the same scene times. */
private fun SceneElement.withSpan(start: Int, end: Int): SceneElement {
    val oldLength = (endTime - startTime).toFloat()
    val newLength = (end - start).toFloat()
    return copyAdjustingKeyframeTiming(this) { (startTime + it * oldLength - start) / newLength }
        .copy(startTime = start, endTime = end)
}

/**
 * The part of the element from [time] on, or null when it ends by then. A cut start moves the
 * media in-point along. With [extend], an element starting after [time] is made to start there.
 */
fun SceneElement.trimStart(time: Int, extend: Boolean): SceneElement? = when {
    endTime <= time -> null
    startTime < time -> withSpan(time, endTime).copy(inTime = inTime + ((time - startTime) * speedFactor).toInt())
    extend && startTime > time -> withSpan(time, endTime)
    else -> this
}

/** The part of the element up to [time], or null when it starts by then. With [extend], an element ending before [time] is made to end there. */
fun SceneElement.trimEnd(time: Int, extend: Boolean): SceneElement? = when {
    startTime >= time -> null
    endTime > time -> withSpan(startTime, time)
    extend && endTime < time -> withSpan(startTime, time)
    else -> this
}

/**
 * The element with the elements of its nested scene, and theirs in turn, replaced by [f]; [f]
 * gets how deep each is (0 for the element's own children).
 */
fun SceneElement.mapChildrenWithDepth(f: (Int, SceneElement) -> SceneElement): SceneElement {
    fun mapAt(el: SceneElement, depth: Int): SceneElement =
        if (el.nestedScene.elements.isEmpty()) el
        else el.copy(nestedScene = el.nestedScene.copy(elements = el.nestedScene.elements.map { mapAt(f(depth, it), depth + 1) }))
    return mapAt(this, 0)
}

/** The scene's chosen thumbnail time, or null when none was chosen. */
val Scene.thumbTime: Int? get() = thumbnailTime.takeIf { it >= 0 }
