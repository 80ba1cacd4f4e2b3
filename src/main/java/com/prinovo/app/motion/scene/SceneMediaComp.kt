package com.prinovo.app.motion.scene

import app.core.ContextProvider
import app.media.MediaComp
import app.media.buildMediaComp

/** The element of [id] in the scene or in the scenes nested in it. */
fun nestedElementById(scene: Scene, id: Long): SceneElement? {
    for (el in scene.elements) {
        if (el.id == id) return el
        nestedElementById(el.nestedScene, id)?.let { return it }
    }
    return null
}

/**
 * The media the scene plays: each video layer (nested ones at their place in time) as a video
 * track of the layer's id, and its sound, when it has any, as an audio track of the negated id;
 * each audio layer's song as an audio track of the layer's id.
 */
fun makeMediaComp(scene: Scene, contentResolver: ContextProvider): MediaComp = buildMediaComp(contentResolver) {
    framesPerHundredSeconds = scene.framesPerHundredSeconds
    fun addLayers(s: Scene, offsetMs: Int) {
        for (el in s.elements) {
            if (el.hidden) continue
            val start = (offsetMs + el.startTime) / 1000.0
            val end = (offsetMs + el.endTime) / 1000.0
            val trimStart = el.inTime / 1000.0
            el.fillVideo?.let { uri ->
                addVideoTrack(uri) { id = el.id; startSeconds = start; endSeconds = end; trimStartSeconds = trimStart; speed = el.speedFactor }
                addAudioTrack(uri) { id = -el.id; startSeconds = start; endSeconds = end; trimStartSeconds = trimStart; speed = el.speedFactor }
            }
            if (el.type == SceneElementType.Audio) el.src?.let { uri ->
                addAudioTrack(uri) { id = el.id; startSeconds = start; endSeconds = end; trimStartSeconds = trimStart; speed = el.speedFactor }
            }
            if (el.type == SceneElementType.Scene) addLayers(el.nestedScene, offsetMs + el.startTime)
        }
    }
    addLayers(scene, 0)
}
