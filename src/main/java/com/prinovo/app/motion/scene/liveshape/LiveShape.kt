package com.prinovo.app.motion.scene.liveshape

import android.content.Context
import android.util.Xml
import app.net.logInfo
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.userparam.readUserParameter
import org.xmlpull.v1.XmlPullParser

/**
 * A shape generated from parameters, as its file in the app's assets declares it. [name] and the
 * parameter labels are keys into [localizedStrings] (language, then key).
 */
data class LiveShape(
    val id: String,
    val name: String,
    val localizedStrings: Map<String, Map<String, String>>,
    val parameters: List<UserParameter>,
)

var liveShapes: List<LiveShape> = emptyList()
    private set

private var liveShapesById: Map<String, LiveShape> = emptyMap()

fun liveShapeById(id: String): LiveShape? = liveShapesById[id]

/** The catalogue's shape for this reference; null for none or an id the catalogue lacks. */
fun LiveShapeRef.getShape(): LiveShape? = id?.let { liveShapeById(it) }

/**
 * Loads every .xml file in the assets folder [path], one shape per file.
 */
fun initLiveShapes(context: Context, path: String) {
    val assets = context.assets
    val shapes = assets.list(path).orEmpty().filter { it.endsWith(".xml") }.sorted().map { file ->
        assets.open("$path/$file").use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, "UTF-8")
            parser.nextTag()
            readLiveShape(parser)
        }
    }
    liveShapes = shapes
    liveShapesById = shapes.associateBy { it.id }
    logInfo(context) { "live shapes loaded: ${shapes.size}" }
}

private fun readLiveShape(parser: XmlPullParser): LiveShape {
    parser.require(XmlPullParser.START_TAG, null, "shape")
    val id = parser.getAttributeValue(null, "id")
    val name = parser.getAttributeValue(null, "name")
    val strings = mutableMapOf<String, MutableMap<String, String>>()
    val parameters = mutableListOf<UserParameter>()
    while (parser.nextTag() == XmlPullParser.START_TAG) {
        if (parser.name == "string") {
            val lang = parser.getAttributeValue(null, "lang")
            val key = parser.getAttributeValue(null, "name")
            strings.getOrPut(lang) { mutableMapOf() }[key] = parser.nextText()
        } else {
            parameters += readUserParameter(parser)
        }
    }
    return LiveShape(id, name, strings, parameters)
}
