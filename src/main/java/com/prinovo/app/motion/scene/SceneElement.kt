package com.prinovo.app.motion.scene

import android.net.Uri
import com.prinovo.app.motion.scene.liveshape.LiveShapeRef
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import java.util.UUID

/**
 * One layer of a scene, shown from [startTime] to [endTime] (milliseconds). Keyframe times of its
 * keyables are fractions of that span. Media and nested scenes start playing at [inTime]. An audio
 * layer plays the song at [src].
 */
data class SceneElement(
    val type: SceneElementType,
    val startTime: Int,
    val endTime: Int,
    val id: Long,
    val label: String = "",
    val transform: KeyableTransform = KeyableTransform.IDENTITY,
    val fillColor: Keyable<SolidColor> = KeyableSolidColor.WHITE,
    val fillImage: Uri? = null,
    val fillVideo: Uri? = null,
    val src: Uri? = null,
    val fillGradient: GradientFill = GradientFill.DEFAULT,
    val fillType: FillType = FillType.NONE,
    val outline: KeyableCompoundCubicBSpline = KeyableCompoundCubicBSpline.EMPTY,
    val liveShape: LiveShapeRef = LiveShapeRef.NONE,
    val inTime: Int = 0,
    val outTime: Int = Int.MAX_VALUE,
    val loop: Boolean = false,
    val speedFactor: Float = 1f,
    val blendingMode: BlendingMode = BlendingMode.NORMAL,
    val nestedScene: Scene = EMPTY_SCENE,
    val linkedSceneUUID: UUID? = null,
    val visualEffects: Map<Long, KeyableVisualEffectRef> = emptyMap(),
    val visualEffectOrder: List<Long> = emptyList(),
    val drawing: Drawing = Drawing.EMPTY,
    val stroke: KeyableEdgeDecoration = KeyableEdgeDecoration.NONE,
    val borders: List<KeyableEdgeDecoration> = emptyList(),
    val dropShadow: KeyableEdgeDecoration = KeyableEdgeDecoration.NONE,
    val cameraProperties: CameraProperties = CameraProperties.DEFAULT,
    val hidden: Boolean = false,
    val parent: Long? = null,
    val userElementParamValues: Map<String, KeyableUserParameterValue> = emptyMap(),
    val tag: ElementTag = ElementTag.NONE,
)

/** [time] (milliseconds in the scene) as a fraction of the element's span: 0 at its start, 1 at its end. */
fun SceneElement.fractionalTime(time: Int): Float = (time - startTime).toFloat() / (endTime - startTime)

/** The element's effects in the order they apply. */
val SceneElement.visualEffectsInOrder: List<KeyableVisualEffectRef> get() = visualEffectOrder.mapNotNull { visualEffects[it] }

fun SceneElement.visualEffectAtPosition(position: Int): KeyableVisualEffectRef = visualEffects.getValue(visualEffectOrder[position])
