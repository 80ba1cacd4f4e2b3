package app.export

import android.net.Uri
import android.util.Xml
import com.prinovo.app.motion.scene.SceneType
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.File

/**
 * The summary of a project file, from the attributes of its scene tag and the media it lists,
 * without reading the whole scene. A file that is not a readable scene is listed with what could
 * be read (opening it then tells that it is damaged).
 */
fun readProjectInfo(file: File): ProjectInfo {
    var attrs: Map<String, String> = emptyMap()
    var internalSize = 0L
    var mediaSize = 0L
    try {
        file.reader().use { reader ->
            val p = Xml.newPullParser()
            p.setInput(reader)
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.eventType != XmlPullParser.START_TAG) continue
                if (p.depth == 1 && p.name == "scene") {
                    attrs = (0 until p.attributeCount).associate { p.getAttributeName(it) to p.getAttributeValue(it) }
                } else if (p.depth == 2 && p.name == "media") {
                    val size = p.getAttributeValue(null, "size")?.toLongOrNull() ?: 0L
                    mediaSize += size
                    // Media copied into the app's media folder ("am:" uris) belong to the project
                    if (Uri.parse(p.getAttributeValue(null, "uri") ?: "").scheme == "am") internalSize += size
                }
            }
        }
    } catch (e: XmlPullParserException) {
    }
    fun int(name: String, default: Int) = attrs[name]?.toIntOrNull() ?: default
    return ProjectInfo(
        projectId = file.nameWithoutExtension,
        title = attrs["title"] ?: "",
        width = int("width", 0),
        height = int("height", 0),
        duration = int("totalTime", 0),
        frameRate = int("fphs", 3000),
        lastModified = file.lastModified(),
        fileSize = file.length(),
        type = SceneType.values().firstOrNull { it.label == attrs["type"] } ?: SceneType.SCENE,
        internalDependencySize = internalSize,
        allDependencyMediaSize = mediaSize,
        // Files from before the format was numbered count as version 100
        ffVersion = int("formatVersion", 100),
    )
}
