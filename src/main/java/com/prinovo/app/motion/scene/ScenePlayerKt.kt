/*
 * Keeps global frame timing counters, out-of-memory report state and a weak registry of scene
 * players, whose texture caches can be cleared together.
 */
package com.prinovo.app.motion.scene

import app.net.logDebugTag
import java.lang.ref.WeakReference

@Volatile
var scenePlayer_lastFrameRequestDuration: Long = 0
    internal set
@Volatile
var scenePlayer_lastFrameRenderDuration: Long = 0
    internal set
@Volatile
var scenePlayer_averageFrameRenderDuration: Long = 0
    internal set
@Volatile
var scenePlayer_averageFrameRequestDuration: Long = 0
    internal set
@Volatile
var scenePlayer_totalFrameRenderCount: Long = 0
    internal set

internal var oomLastReport = 0L
internal var oomCountListLastReport = 0

internal val scenePlayers: MutableList<WeakReference<ScenePlayer>> = mutableListOf()

fun clearScenePlayerTexCaches() {
    logDebugTag("ScenePlayer") { "clearScenePlayerTexCaches IN" }
    // Live players are first copied into a snapshot, so clearTexCaches runs outside the iteration
    // of the shared registry; references already collected are skipped.
    val list = mutableListOf<ScenePlayer>()
    scenePlayers.forEach { it.get()?.let { sp -> list.add(sp) } }
    list.forEach { it.clearTexCaches() }
    logDebugTag("ScenePlayer") { "clearScenePlayerTexCaches OUT" }
}
