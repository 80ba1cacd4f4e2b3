package com.prinovo.app.motion.scene.visualeffect

import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import java.util.concurrent.atomic.AtomicLong

/**
 * One effect on an element: the effect's [id] in the catalogue, the [instanceId] it is stored
 * under on the element, and the element's values of the effect's parameters.
 */
data class KeyableVisualEffectRef(
    val id: String,
    val instanceId: Long,
    val parameters: Map<String, KeyableUserParameterValue> = emptyMap(),
    val expanded: Boolean = false,
    val locallyApplied: Boolean = false,
)

private val effectInstanceIds = AtomicLong(1)

/** A fresh effect instance id, never handed out before in this process. */
fun nextEffectInstanceId(): Long = effectInstanceIds.getAndIncrement()
