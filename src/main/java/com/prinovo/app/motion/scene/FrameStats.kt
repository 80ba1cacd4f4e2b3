/*
 * Holds a frame number, two active counts and effect-name strings.
 */
package com.prinovo.app.motion.scene

data class FrameStats(
    val frame: Int,
    val activeVideoLayers: Int,
    val activeAudioTracks: Int,
    val activeEffects: List<String>
)
