package com.prinovo.app.motion.scene

import app.core.ContextProvider
import app.codec.runCodecTest
import app.core.sha1Bytes
import app.core.toHex
import app.media.summary
import com.prinovo.app.motion.persist.AppPreferences
import media.MediaFactory
import media.MediaFile
import kotlin.math.min

/** The key of an export of [scene] with [params]: equal for equal inputs. */
fun exportHash(params: ExportParams, scene: Scene): String = "$params/${scene.sha1}".sha1Bytes().toHex()

/**
 * What may keep the scene from exporting well on this device: media that can't be read, video
 * larger than the device plays, more video at once than it decodes at the scene's size, or a
 * scene larger than it exports.
 */
fun Scene.checkCanExport(contentResolver: ContextProvider): List<ExportProblem> {
    // The device's limits are measured by the codec test before the first export that reads them
    if (AppPreferences.maxLayers720 == 0) contentResolver.context?.let(::runCodecTest)
    val problems = mutableListOf<ExportProblem>()
    val media = externalMediaSequence(this).distinct().map { uri ->
        try { MediaFactory.readMediaInfo(contentResolver, uri) } catch (e: Exception) { null }
    }.toList()
    if (media.any { it == null }) problems += ExportProblem.MissingOrErrorContent
    val videos = media.filterIsInstance<MediaFile>().mapNotNull { it.videoInfo }
    if (videos.any { min(it.width, it.height) > AppPreferences.maxResWithVideo }) problems += ExportProblem.ContentResTooHigh
    val shortSide = min(width, height)
    val maxLayers = when {
        shortSide <= 720 -> AppPreferences.maxLayers720
        shortSide <= 1080 -> AppPreferences.maxLayers1080
        shortSide <= 1440 -> AppPreferences.maxLayers1440
        else -> AppPreferences.maxLayers2160
    }
    // A limit of 0 has not been measured on this device
    if (maxLayers > 0 && makeMediaComp(this, contentResolver).summary.peakVideo > maxLayers) problems += ExportProblem.ContentTooHeavy
    if (shortSide > AppPreferences.maxRes) {
        problems += ExportProblem.SceneResTooHigh
    } else if (videos.isNotEmpty() && shortSide > AppPreferences.maxResWithVideo) {
        problems += ExportProblem.SceneResTooHighWithVideo
    }
    return problems
}
