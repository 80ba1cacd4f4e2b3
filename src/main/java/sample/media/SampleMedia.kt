/*
 * Builds a fixed catalogue of sample media from the "samplemedia" asset folder, with each list
 * computed once on first access. Asset names become entities, each entity expands into four sized
 * infos with "sample:" uris, and sampleAsset maps such a uri back to its asset path.
 */
package sample.media

import android.net.Uri
import app.ads.AppHolder
import media.MediaType

@get:JvmName("getAllSampleEntities") val allEntities get() = loadEntities()
@get:JvmName("getSampleNames") val sampleNames get() = loadSampleNames()
@get:JvmName("getNoSampleNames") val noSampleNames get() = noNames
@get:JvmName("getSampleMediaInfos") val sampleMediaInfos get() = loadMediaInfos()

private val noNames = emptyList<String>()
/**
 * Names are asset file names with the last extension removed; a null folder listing gives an empty
 * list.
 */
private val sampleNamesLazy: Lazy<List<String>> = lazy {
    val context = AppHolder.app.applicationContext
    context.assets.list("samplemedia")?.map { it.substringBeforeLast('.') } ?: emptyList()
}
/**
 * Every sample name becomes a webp image entity; video entities come from noSampleNames.
 */
private val sampleEntitiesLazy: Lazy<List<SampleEntity>> = lazy {
    val images = sampleNames.map { SampleEntity(MediaType.IMAGE, it, "image/webp") }
    val videos = noSampleNames.map { SampleEntity(MediaType.VIDEO, it, "video/*") }
    images + videos
}
/**
 * Each entity yields four infos in a fixed order: square, 4:3, 16:9 landscape and 9:16 portrait.
 */
private val sampleMediaInfosLazy: Lazy<List<SampleMediaInfo>> = lazy {
    allEntities.flatMap {
        listOf(
            it.createSampleInfo(1080, 1080),
            it.createSampleInfo(1440, 1080),
            it.createSampleInfo(1920, 1080),
            it.createSampleInfo(1080, 1920)
        )
    }
}

private fun loadEntities(): List<SampleEntity> = sampleEntitiesLazy.value
private fun loadSampleNames(): List<String> = sampleNamesLazy.value
private fun loadMediaInfos(): List<SampleMediaInfo> = sampleMediaInfosLazy.value

fun SampleMediaInfo.formatSampleLabel(): String {
    // Ratio scaled by ten and truncated, e.g. 16:9 -> 17
    val aspectRatio = when (10 * width / height) {
        17 -> "16:9"
        13 -> "4:3"
        10 -> "1:1"
        7 -> "3:4"
        5 -> "9:16"
        else -> "$width × $height"
    }
    // Collects all digits and all other characters of the id wherever they occur, so "beach2"
    // gives "2" and "beach".
    val (digits, text) = with(entity.id) {
        val digits = StringBuilder()
        val text = StringBuilder()
        for (c in this) {
            if (c.isDigit())
                digits.append(c)
            else
                text.append(c)
        }
        digits.toString() to text.toString()
    }
    val capitalizedLabel = text.replaceFirstChar { it.uppercaseChar() }
    // No digits or a lone "1" adds no number; "beach2" at 1080×1920 gives 10800/1920 = 5, so
    // "Beach 2 (9:16)".
    val numberSuffix = if (digits.isBlank() || digits == "1") "" else " $digits"
    return "$capitalizedLabel$numberSuffix ($aspectRatio)"
}

/** The asset that the sample uri [uri] shows ("samplemedia/<id>.<ext>"); null for any other uri. */
fun sampleAsset(uri: Uri): String? {
    if (uri.scheme != "sample") return null
    // Only uris built by createSampleInfo for the four listed sizes match.
    val id = sampleMediaInfos.firstOrNull { it.uri == uri }?.entity?.id ?: return null
    // The folder is listed again to recover the file's extension for the path.
    return AppHolder.app.assets.list("samplemedia")?.firstOrNull { it.substringBeforeLast('.') == id }?.let { "samplemedia/$it" }
}

fun SampleEntity.createSampleInfo(width: Int, height: Int): SampleMediaInfo {
    val uri = Uri.parse("sample:$id?w=$width&h=$height")
    return SampleMediaInfo(this, uri, width, height)
}
