/*
 * Turns a Scene into XML project text and back, using Android's XmlSerializer for writing and
 * XmlPullParser for reading. The writer goes top-down: scene attributes, then media, then
 * bookmarks, then elements. Each element writes its transform, fills, outline, decorations,
 * camera, effects, parameters, drawing strokes and any nested scene. Many attributes are left out
 * when they hold the value the reader falls back to, so the two sides must keep the same defaults.
 * Reading is recursive descent built on forEachChild, whose handlers must each stop on their
 * child's END_TAG. unserializeScene turns parser, IO, argument and state errors into
 * MalformedSceneException and passes the result through upgradeIfNeeded.
 */
package com.prinovo.app.motion.scene.serializer

import android.graphics.Color
import android.net.Uri
import android.util.Xml
import app.core.findEnumByName
import app.core.parseHexInt
import app.core.skipElement
import com.prinovo.app.motion.scene.CURRENT_FORMAT_VERSION
import com.prinovo.app.motion.scene.CameraProperties
import com.prinovo.app.motion.scene.Drawing
import com.prinovo.app.motion.scene.DrawingTool
import com.prinovo.app.motion.scene.EMPTY_SCENE
import com.prinovo.app.motion.scene.EdgeDecorationDirection
import com.prinovo.app.motion.scene.ElementTag
import com.prinovo.app.motion.scene.FillType
import com.prinovo.app.motion.scene.GradientFill
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.KeyableCBKnot
import com.prinovo.app.motion.scene.KeyableCompoundCubicBSpline
import com.prinovo.app.motion.scene.KeyableCubicBSpline
import com.prinovo.app.motion.scene.KeyableEdgeDecoration
import com.prinovo.app.motion.scene.KeyableTransform
import com.prinovo.app.motion.scene.KeyableVector2D
import com.prinovo.app.motion.scene.MediaUriInfo
import com.prinovo.app.motion.scene.OptionalKeyableVector2D
import com.prinovo.app.motion.scene.PrecomposeType
import com.prinovo.app.motion.scene.Quaternion
import com.prinovo.app.motion.scene.ReTimingMethod
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneBookmark
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.Stroke
import com.prinovo.app.motion.scene.StrokeCap
import com.prinovo.app.motion.scene.StrokeEnd
import com.prinovo.app.motion.scene.StrokeJoin
import com.prinovo.app.motion.scene.StrokePoint
import com.prinovo.app.motion.scene.BlendingMode
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.Vector3D
import com.prinovo.app.motion.scene.Vector4D
import com.prinovo.app.motion.scene.gradientFillFromXml
import com.prinovo.app.motion.scene.liveshape.LiveShapeRef
import com.prinovo.app.motion.scene.serialize
import com.prinovo.app.motion.scene.toInt
import com.prinovo.app.motion.scene.unserializeKeyable
import com.prinovo.app.motion.scene.userparam.KeyableUserParameterValue
import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import java.util.Locale
import java.util.UUID

/**
 * Every tag and attribute is written and looked up with a null namespace, which matches the parser
 * having namespace processing turned off in unserializeScene.
 */
private val ns: String? = null

/**
 * The project file text of [scene]. A package (a project made to be shared) is marked as one and
 * lists [mediaInfo] for the media it carries.
 */
fun serializeScene(scene: Scene, isPackage: Boolean = false, mediaInfo: Map<Uri, MediaUriInfo> = scene.mediaInfo): String {
    val writer = StringWriter()
    val s = Xml.newSerializer()
    s.setOutput(writer)
    // The second argument marks the XML declaration as standalone. The scene tree written between
    // startDocument and endDocument is the whole document body.
    s.startDocument("UTF-8", true)
    writeScene(s, scene, isPackage, mediaInfo)
    s.endDocument()
    return writer.toString()
}

/** Reads a project file, upgrading an older format to the current one. */
@Throws(MalformedSceneException::class)
fun unserializeScene(text: String): Scene = try {
    // Namespace processing is off, so attribute lookups with the null ns match plain attribute
    // names.
    val parser = Xml.newPullParser()
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
    parser.setInput(StringReader(text))
    // Skips the prolog, whitespace and comments up to the first start tag; an input with no
    // element at all ends the loop with "No scene".
    while (parser.next() != XmlPullParser.START_TAG) {
        if (parser.eventType == XmlPullParser.END_DOCUMENT) throw MalformedSceneException("No scene")
    }
    // Passing null lets the root's own "package" attribute decide the flag, which is then handed
    // down to every nested scene and keyable value.
    readScene(parser, null).also {
        // Nothing may follow the scene but whitespace and comments
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) throw MalformedSceneException("Content after the scene")
        }
    }.upgradeIfNeeded()
} catch (e: XmlPullParserException) {
    throw MalformedSceneException(e.message, e)
} catch (e: IOException) {
    throw MalformedSceneException(e.message, e)
} catch (e: IllegalArgumentException) {
    // Number parsing in toInt, toLong and toFloat throws NumberFormatException, a subclass of
    // IllegalArgumentException. toBooleanStrict and UUID.fromString also throw it. So a bad
    // number, flag or id is reported as a malformed file.
    throw MalformedSceneException(e.message, e)
} catch (e: IllegalStateException) {
    // This catches the check in forEachChild, which fails when a child handler does not stop
    // exactly on its own END_TAG.
    throw MalformedSceneException(e.message, e)
}

/**
 * Lowercases with a fixed locale so the text does not depend on the device language; enumAttr
 * uppercases it back, e.g. NORMAL is written "normal" and read back as NORMAL.
 */
private fun Enum<*>.serialName() = name.lowercase(Locale.ENGLISH)

/**
 * Falls back to default when the attribute is absent or when findEnumByName gives null for the
 * uppercased text.
 */
private inline fun <reified T : Enum<T>> XmlPullParser.enumAttr(name: String, default: T): T =
    getAttributeValue(ns, name)?.let { findEnumByName(enumValues<T>(), it.uppercase(Locale.ENGLISH)) } ?: default

/**
 * Pads the hex form to eight digits so leading zero bytes are kept, e.g. an int of 0xFF becomes
 * "#000000ff".
 */
private fun colorString(c: SolidColor) = "#" + Integer.toHexString(c.toInt()).padStart(8, '0')

/**
 * Reads the digits as an Android colour int and scales each channel to 0..1. For example,
 * 0x80FF0000 gives alpha 128/255 ≈ 0.502, red 1, and green and blue 0.
 */
private fun parseColor(s: String): SolidColor {
    val c = s.parseHexInt()
    return SolidColor(Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f, Color.alpha(c) / 255f)
}

/**
 * Writes any value through toString. Booleans therefore come out as "true", which toBooleanStrict
 * accepts, and Uri and UUID values come out in the forms Uri.parse and UUID.fromString read back.
 */
private fun XmlSerializer.attr(name: String, value: Any) = attribute(ns, name, value.toString())

/** Calls [f] with each child element's name; [f] must leave the parser on that child's END_TAG. */
private inline fun XmlPullParser.forEachChild(f: (String) -> Unit) {
    // The depth of the parent's start tag; an END_TAG seen at this same depth is the parent
    // closing, so the loop ends there.
    val ownDepth = depth
    while (true) {
        when (next()) {
            // Text, comments and whitespace between children fall through the when and are
            // ignored.
            XmlPullParser.END_TAG -> if (depth == ownDepth) return
            XmlPullParser.END_DOCUMENT -> throw MalformedSceneException("Unexpected end of file")
            XmlPullParser.START_TAG -> {
                // Recorded before the handler runs, so the check below can tell whether the
                // handler stopped on this child's end tag and not on a deeper or later one.
                val childDepth = depth
                f(name)
                check(eventType == XmlPullParser.END_TAG && depth == childDepth) { "Did not consume all tag contents" }
            }
        }
    }
}

// ---- writing ----

private fun writeScene(s: XmlSerializer, scene: Scene, isPackage: Boolean, mediaInfo: Map<Uri, MediaUriInfo>) {
    // Media and bookmarks are written before elements; the reader does not depend on this order,
    // because it sorts children by tag name.
    s.startTag(ns, "scene")
    if (isPackage) s.attr("package", true)
    s.attr("formatVersion", scene.formatVersion)
    s.attr("title", scene.title)
    s.attr("type", scene.type.label)
    s.attr("width", scene.width)
    s.attr("height", scene.height)
    // The preview size is written only when it differs from the frame size, because readScene
    // falls back to width and height.
    if (scene.previewWidth != scene.width) s.attr("previewWidth", scene.previewWidth)
    if (scene.previewHeight != scene.height) s.attr("previewHeight", scene.previewHeight)
    s.attr("fphs", scene.framesPerHundredSeconds)
    s.attr("totalTime", scene.totalTime)
    s.attr("background", colorString(scene.background))
    if (scene.modifiedTime != 0L) s.attr("modifiedTime", scene.modifiedTime)
    // The reader falls back to -1 when this attribute is absent, so that value is not written.
    if (scene.thumbnailTime != -1) s.attr("thumbnailTime", scene.thumbnailTime)
    s.attr("precompose", scene.precomposeType.serialName())
    if (scene.reTimingMethod != ReTimingMethod.OFF) s.attr("retime", scene.reTimingMethod.serialName())
    if (scene.freezeFrame != 0) s.attr("freezeFrame", scene.freezeFrame)
    if (scene.selectedFreezeFrame != 0) s.attr("selectedFreezeFrame", scene.selectedFreezeFrame)
    if (scene.reTimingInMark != 0) s.attr("retimeIn", scene.reTimingInMark)
    if (scene.reTimingOutMark != 0) s.attr("retimeOut", scene.reTimingOutMark)
    // Nested scenes are called with an empty map, so media tags appear only under the outermost
    // scene.
    for (info in mediaInfo.values) writeMedia(s, info)
    // Bookmarks are keyed by time, and the reader rebuilds a map keyed by the "time" attribute.
    for ((time, bookmark) in scene.bookmarks) {
        s.startTag(ns, "bookmark")
        s.attr("time", time)
        s.attr("appearance", bookmark.appearance)
        s.endTag(ns, "bookmark")
    }
    for (element in scene.elements) writeElement(s, element, isPackage, mediaInfo)
    s.endTag(ns, "scene")
}

private fun writeMedia(s: XmlSerializer, info: MediaUriInfo) {
    s.startTag(ns, "media")
    s.attr("uri", info.uri)
    info.filename?.let { s.attr("filename", it) }
    info.title?.let { s.attr("title", it) }
    info.mime?.let { s.attr("mime", it) }
    if (info.size >= 0) s.attr("size", info.size)
    info.album?.let { s.attr("album", it) }
    if (info.duration >= 0) s.attr("duration", info.duration)
    if (info.channels >= 0) s.attr("channels", info.channels)
    if (info.channelMask >= 0) s.attr("channelMask", info.channelMask)
    if (info.bitrate >= 0) s.attr("bitrate", info.bitrate)
    info.hash?.let { s.attr("hash", it) }
    s.endTag(ns, "media")
}

private fun writeElement(s: XmlSerializer, el: SceneElement, isPackage: Boolean, mediaInfo: Map<Uri, MediaUriInfo>) {
    // The tag name is the element type's serialName, which readScene matches against
    // SceneElementType to pick the type again.
    val tag = el.type.serialName
    s.startTag(ns, tag)
    s.attr("id", el.id)
    s.attr("label", el.label)
    s.attr("startTime", el.startTime)
    s.attr("endTime", el.endTime)
    if (el.inTime != 0) s.attr("inTime", el.inTime)
    // Int.MAX_VALUE is the reader's fallback for a missing outTime, so only a set out point is
    // written.
    if (el.outTime != Int.MAX_VALUE) s.attr("outTime", el.outTime)
    if (el.loop) s.attr("loop", true)
    if (el.speedFactor != 1f) s.attr("speedFactor", el.speedFactor)
    if (el.blendingMode != BlendingMode.NORMAL) s.attr("blending", el.blendingMode.serialName())
    if (el.fillType != FillType.NONE) s.attr("fillType", el.fillType.serialName())
    el.fillImage?.let { s.attr("fillImage", it) }
    el.fillVideo?.let { s.attr("fillVideo", it) }
    el.src?.let { s.attr("src", it) }
    el.linkedSceneUUID?.let { s.attr("linkedScene", it) }
    if (el.hidden) s.attr("hidden", true)
    el.parent?.let { s.attr("parent", it) }
    if (el.tag != ElementTag.NONE) s.attr("tag", el.tag.serialName())

    // The whole transform tag is left out when it equals IDENTITY, because readElement starts from
    // IDENTITY and keeps it if no transform child is present.
    if (el.transform != KeyableTransform.IDENTITY) {
        s.startTag(ns, "transform")
        el.transform.location.serialize(Vector3D(), ns, s, "location")
        el.transform.pivot.serialize(Vector2D.ZERO, ns, s, "pivot")
        el.transform.scale.serialize(Vector2D.ONE, ns, s, "scale")
        el.transform.rotation.serialize(0f, ns, s, "rotation")
        el.transform.opacity.serialize(1f, ns, s, "opacity")
        s.endTag(ns, "transform")
    }
    el.fillColor.serialize(SolidColor.WHITE, ns, s, "fillColor")
    el.fillGradient.serialize(GradientFill.DEFAULT, ns, s, "gradient")
    if (el.outline != KeyableCompoundCubicBSpline.EMPTY) writeOutline(s, el.outline)
    if (el.liveShape != LiveShapeRef.NONE) {
        s.startTag(ns, "liveShape")
        el.liveShape.id?.let { s.attr("id", it) }
        writeParams(s, el.liveShape.paramValues)
        s.endTag(ns, "liveShape")
    }
    if (el.stroke != KeyableEdgeDecoration.NONE) writeDecoration(s, "stroke", el.stroke)
    for (border in el.borders) writeDecoration(s, "border", border)
    if (el.dropShadow != KeyableEdgeDecoration.NONE) writeDecoration(s, "dropShadow", el.dropShadow)
    if (el.cameraProperties != CameraProperties.DEFAULT) {
        s.startTag(ns, "camera")
        // The camera defaults come from the first keyframe of CameraProperties.DEFAULT;
        // readElement passes the same values when it reads a camera.
        el.cameraProperties.fov.serialize(CameraProperties.DEFAULT.fov.keyframes[0].value, ns, s, "fov")
        el.cameraProperties.focusDistance.serialize(CameraProperties.DEFAULT.focusDistance.keyframes[0].value, ns, s, "focusDistance")
        el.cameraProperties.focusDepthOfField.serialize(0f, ns, s, "focusDepthOfField")
        s.endTag(ns, "camera")
    }
    // Effects are written in visualEffectOrder. An id with no entry in visualEffects is skipped.
    // The reader rebuilds the order from the order in which effects appear in the file.
    for (instanceId in el.visualEffectOrder) {
        val fx = el.visualEffects[instanceId] ?: continue
        s.startTag(ns, "effect")
        s.attr("id", fx.id)
        s.attr("instanceId", fx.instanceId)
        if (fx.expanded) s.attr("expanded", true)
        if (fx.locallyApplied) s.attr("locallyApplied", true)
        writeParams(s, fx.parameters)
        s.endTag(ns, "effect")
    }
    // Element parameters sit directly under the element, while effect and live shape parameters
    // sit inside their own tags; the reader tells them apart only by where they are nested.
    writeParams(s, el.userElementParamValues)
    if (el.drawing.strokes.isNotEmpty()) {
        s.startTag(ns, "strokes")
        for (stroke in el.drawing.strokes) {
            s.startTag(ns, "s")
            s.attr("tool", stroke.tool.serialName())
            s.attr("color", colorString(stroke.color))
            s.attr("width", stroke.width)
            // Each point is written as "x,y,pressure", with points separated by single spaces,
            // e.g. "1.5,2.0,0.8 3.0,4.0,1.0". Kotlin writes floats with a dot whatever the locale,
            // so the commas stay unambiguous for readStroke.
            s.attr("points", stroke.points.joinToString(" ") { "${it.location.x},${it.location.y},${it.pressure}" })
            s.endTag(ns, "s")
        }
        s.endTag(ns, "strokes")
    }
    // A nested scene gets an empty media map, so it writes no media tags. When it is read back,
    // its "package" attribute is ignored in favour of the outer flag.
    if (el.nestedScene != EMPTY_SCENE) writeScene(s, el.nestedScene, isPackage, emptyMap())
    s.endTag(ns, tag)
}

@Suppress("UNCHECKED_CAST")
private fun writeOutline(s: XmlSerializer, outline: KeyableCompoundCubicBSpline) {
    s.startTag(ns, "outline")
    for (contour in outline.contours) {
        s.startTag(ns, "contour")
        // "closed" is always written, while "exclude" appears only when true; boolAttr reads a
        // missing "exclude" as false.
        s.attr("closed", contour.closed)
        if (contour.exclude) s.attr("exclude", true)
        for (knot in contour.knots) {
            s.startTag(ns, "knot")
            knot.p.serialize(Vector2D.ZERO, ns, s, "p")
            // A handle that is there is always written, so it is told apart from no handle
            (knot.curveIn as? KeyableVector2D)?.let { (it as Keyable<Vector2D?>).serialize(null, ns, s, "curveIn") }
            (knot.curveOut as? KeyableVector2D)?.let { (it as Keyable<Vector2D?>).serialize(null, ns, s, "curveOut") }
            s.endTag(ns, "knot")
        }
        s.endTag(ns, "contour")
    }
    s.endTag(ns, "outline")
}

/**
 * Cap and join are stored by their id, not by their enum name, and readDecoration matches them by
 * id.
 */
private fun writeDecoration(s: XmlSerializer, tag: String, d: KeyableEdgeDecoration) {
    s.startTag(ns, tag)
    if (d.enabled) s.attr("enabled", true)
    if (d.direction != EdgeDecorationDirection.CENTER) s.attr("direction", d.direction.serialName())
    if (d.cap != StrokeCap.Butt) s.attr("cap", d.cap.id)
    if (d.join != StrokeJoin.Miter) s.attr("join", d.join.id)
    if (d.end != StrokeEnd.NONE) s.attr("end", d.end.serialName())
    d.color.serialize(SolidColor.BLACK, ns, s, "color")
    d.size.serialize(0f, ns, s, "size")
    d.offset.serialize(Vector2D.ZERO, ns, s, "offset")
    s.endTag(ns, tag)
}

/**
 * "int" and "bool" are omitted at 0 and false, which are the values readParam falls back to.
 */
private fun writeParams(s: XmlSerializer, params: Map<String, KeyableUserParameterValue>) {
    for ((name, v) in params) {
        s.startTag(ns, "param")
        s.attr("name", name)
        if (v.intValue != 0) s.attr("int", v.intValue)
        if (v.boolValue) s.attr("bool", true)
        v.floatValue.serialize(0f, ns, s, "float")
        v.colorValue.serialize(SolidColor.WHITE, ns, s, "color")
        v.vec2DValue.serialize(Vector2D.ZERO, ns, s, "vec2")
        v.vec3DValue.serialize(Vector3D(), ns, s, "vec3")
        v.vec4DValue.serialize(Vector4D(), ns, s, "vec4")
        v.quatValue.serialize(Quaternion.IDENTITY, ns, s, "quat")
        v.orientationValue.serialize(Quaternion.IDENTITY, ns, s, "orientation")
        s.endTag(ns, "param")
    }
}

// ---- reading ----

private fun XmlPullParser.intAttr(name: String, default: Int) = getAttributeValue(ns, name)?.toInt() ?: default
/**
 * A bad number throws NumberFormatException. boolAttr accepts only the exact texts "true" and
 * "false", and treats a missing attribute as false.
 */
private fun XmlPullParser.longAttr(name: String, default: Long) = getAttributeValue(ns, name)?.toLong() ?: default
private fun XmlPullParser.boolAttr(name: String) = getAttributeValue(ns, name)?.toBooleanStrict() ?: false

private fun readScene(p: XmlPullParser, outerIsPackage: Boolean?): Scene {
    // This throws XmlPullParserException unless the parser is on a <scene> start tag, and that
    // exception becomes MalformedSceneException.
    p.require(XmlPullParser.START_TAG, ns, "scene")
    // A nested scene takes the flag from its outer scene and ignores its own "package" attribute;
    // only the root reads it.
    val isPackage = outerIsPackage ?: p.boolAttr("package")
    // Width and height are read first so they can serve as the fallback preview size below.
    val width = p.intAttr("width", 0)
    val height = p.intAttr("height", 0)
    var scene = Scene(
        title = p.getAttributeValue(ns, "title") ?: "",
        // Files from before the format was numbered count as version 100
        formatVersion = p.intAttr("formatVersion", 100),
        type = p.getAttributeValue(ns, "type")?.let { t -> SceneType.values().firstOrNull { it.label == t } } ?: SceneType.SCENE,
        width = width,
        height = height,
        previewWidth = p.intAttr("previewWidth", width),
        previewHeight = p.intAttr("previewHeight", height),
        framesPerHundredSeconds = p.intAttr("fphs", 3000),
        totalTime = p.intAttr("totalTime", 0),
        background = p.getAttributeValue(ns, "background")?.let(::parseColor) ?: SolidColor.BLACK,
        modifiedTime = p.longAttr("modifiedTime", 0L),
        thumbnailTime = p.intAttr("thumbnailTime", -1),
        precomposeType = p.enumAttr("precompose", PrecomposeType.DYNAMIC),
        reTimingMethod = p.enumAttr("retime", ReTimingMethod.OFF),
        freezeFrame = p.intAttr("freezeFrame", 0),
        selectedFreezeFrame = p.intAttr("selectedFreezeFrame", 0),
        reTimingInMark = p.intAttr("retimeIn", 0),
        reTimingOutMark = p.intAttr("retimeOut", 0),
    )
    val media = LinkedHashMap<Uri, MediaUriInfo>()
    val bookmarks = LinkedHashMap<Int, SceneBookmark>()
    val elements = ArrayList<SceneElement>()
    // Children may come in any order. A repeated media uri replaces the earlier info but keeps its
    // first position in the LinkedHashMap.
    p.forEachChild { name ->
        when (name) {
            "media" -> readMedia(p).let { media[it.uri] = it }
            "bookmark" -> {
                // Two bookmarks with the same time collapse into one, and the later appearance
                // wins.
                bookmarks[p.intAttr("time", 0)] = SceneBookmark(p.intAttr("appearance", 0))
                // skipElement must leave the parser on the bookmark's END_TAG, as forEachChild
                // checks.
                p.skipElement()
            }
            else -> {
                // Any tag here other than media or bookmark must name an element type; unlike
                // inside elements, unknown tags are not skipped.
                val type = SceneElementType.values().firstOrNull { it.serialName == name }
                    ?: throw MalformedSceneException("Unknown element type '$name'")
                elements.add(readElement(p, type, isPackage))
            }
        }
    }
    // The collections are filled only after every child is read, then swapped in with copy.
    scene = scene.copy(mediaInfo = media, bookmarks = bookmarks, elements = elements)
    return scene
}

private fun readMedia(p: XmlPullParser): MediaUriInfo {
    // A media entry with no uri is rejected, since the uri is the map key.
    val uri = Uri.parse(p.getAttributeValue(ns, "uri") ?: throw MalformedSceneException("Media without uri"))
    val info = MediaUriInfo(
        uri,
        filename = p.getAttributeValue(ns, "filename"),
        title = p.getAttributeValue(ns, "title"),
        mime = p.getAttributeValue(ns, "mime"),
        size = p.longAttr("size", -1L),
        album = p.getAttributeValue(ns, "album"),
        duration = p.longAttr("duration", -1L),
        channels = p.intAttr("channels", -1),
        channelMask = p.intAttr("channelMask", -1),
        bitrate = p.intAttr("bitrate", -1),
        hash = p.getAttributeValue(ns, "hash"),
    )
    // Moves past any children to the media END_TAG, as forEachChild requires.
    p.skipElement()
    return info
}

private fun readElement(p: XmlPullParser, type: SceneElementType, isPackage: Boolean): SceneElement {
    // The fallbacks match what writeElement leaves out, e.g. outTime Int.MAX_VALUE and speedFactor
    // 1.
    var el = SceneElement(
        type = type,
        startTime = p.intAttr("startTime", 0),
        endTime = p.intAttr("endTime", 0),
        id = p.longAttr("id", 0L),
        label = p.getAttributeValue(ns, "label") ?: "",
        inTime = p.intAttr("inTime", 0),
        outTime = p.intAttr("outTime", Int.MAX_VALUE),
        loop = p.boolAttr("loop"),
        speedFactor = p.getAttributeValue(ns, "speedFactor")?.toFloat() ?: 1f,
        blendingMode = p.enumAttr("blending", BlendingMode.NORMAL),
        fillType = p.enumAttr("fillType", FillType.NONE),
        fillImage = p.getAttributeValue(ns, "fillImage")?.let(Uri::parse),
        fillVideo = p.getAttributeValue(ns, "fillVideo")?.let(Uri::parse),
        src = p.getAttributeValue(ns, "src")?.let(Uri::parse),
        linkedSceneUUID = p.getAttributeValue(ns, "linkedScene")?.let(UUID::fromString),
        hidden = p.boolAttr("hidden"),
        parent = p.getAttributeValue(ns, "parent")?.toLong(),
        tag = p.enumAttr("tag", ElementTag.NONE),
    )
    // The effect map keeps file order, and that order becomes visualEffectOrder at the end.
    val effects = LinkedHashMap<Long, KeyableVisualEffectRef>()
    val borders = ArrayList<KeyableEdgeDecoration>()
    val params = LinkedHashMap<String, KeyableUserParameterValue>()
    p.forEachChild { name ->
        when (name) {
            "transform" -> {
                // Each known part replaces one field of IDENTITY. Scale and opacity pass ONE and
                // 1f, the defaults the writer uses. Unknown parts are skipped.
                var t = KeyableTransform.IDENTITY
                p.forEachChild { part ->
                    t = when (part) {
                        "location" -> t.copy(location = unserializeKeyable(ns, p, part, isPackage))
                        "pivot" -> t.copy(pivot = unserializeKeyable(ns, p, part, isPackage))
                        "scale" -> t.copy(scale = unserializeKeyable(ns, p, part, Vector2D.ONE, isPackage))
                        "rotation" -> t.copy(rotation = unserializeKeyable(ns, p, part, isPackage))
                        "opacity" -> t.copy(opacity = unserializeKeyable(ns, p, part, 1f, isPackage))
                        else -> t.also { p.skipElement() }
                    }
                }
                el = el.copy(transform = t)
            }
            "fillColor" -> el = el.copy(fillColor = unserializeKeyable(ns, p, name, SolidColor.WHITE, isPackage))
            "gradient" -> el = el.copy(fillGradient = gradientFillFromXml(ns, p))
            "outline" -> el = el.copy(outline = readOutline(p, isPackage))
            "liveShape" -> {
                // The id may be absent and is then null. Only param children are read; any other
                // child is skipped.
                val id = p.getAttributeValue(ns, "id")
                val values = LinkedHashMap<String, KeyableUserParameterValue>()
                p.forEachChild { if (it == "param") readParam(p, values, isPackage) else p.skipElement() }
                el = el.copy(liveShape = LiveShapeRef(id, values))
            }
            "stroke" -> el = el.copy(stroke = readDecoration(p, isPackage))
            "border" -> borders.add(readDecoration(p, isPackage))
            "dropShadow" -> el = el.copy(dropShadow = readDecoration(p, isPackage))
            "camera" -> {
                // fov and focusDistance fall back to DEFAULT's first keyframe values, matching
                // writeElement.
                var c = CameraProperties.DEFAULT
                p.forEachChild { part ->
                    c = when (part) {
                        "fov" -> c.copy(fov = unserializeKeyable(ns, p, part, c.fov.keyframes[0].value, isPackage))
                        "focusDistance" -> c.copy(focusDistance = unserializeKeyable(ns, p, part, c.focusDistance.keyframes[0].value, isPackage))
                        "focusDepthOfField" -> c.copy(focusDepthOfField = unserializeKeyable(ns, p, part, isPackage))
                        else -> c.also { p.skipElement() }
                    }
                }
                el = el.copy(cameraProperties = c)
            }
            "effect" -> {
                val id = p.getAttributeValue(ns, "id") ?: throw MalformedSceneException("Effect without id")
                // A missing instanceId becomes one more than the largest seen so far. For example,
                // after ids 3 and 7 it is 8, and the first effect gets 1. A repeated instanceId
                // replaces the earlier effect but keeps its position.
                val instanceId = p.longAttr("instanceId", (effects.keys.maxOrNull() ?: 0L) + 1)
                val expanded = p.boolAttr("expanded")
                val locallyApplied = p.boolAttr("locallyApplied")
                val values = LinkedHashMap<String, KeyableUserParameterValue>()
                p.forEachChild { if (it == "param") readParam(p, values, isPackage) else p.skipElement() }
                effects[instanceId] = KeyableVisualEffectRef(id, instanceId, values, expanded, locallyApplied)
            }
            "param" -> readParam(p, params, isPackage)
            "strokes" -> {
                val strokes = ArrayList<Stroke>()
                p.forEachChild {
                    if (it == "s") strokes.add(readStroke(p)) else p.skipElement()
                }
                el = el.copy(drawing = Drawing(strokes))
            }
            "scene" -> el = el.copy(nestedScene = readScene(p, isPackage))
            else -> p.skipElement()
        }
    }
    // Borders, effects and element parameters are gathered across all children, then set in one
    // copy; the effect order is taken from the map's insertion order.
    return el.copy(visualEffects = effects, visualEffectOrder = effects.keys.toList(), borders = borders, userElementParamValues = params)
}

private fun readOutline(p: XmlPullParser, isPackage: Boolean): KeyableCompoundCubicBSpline {
    val contours = ArrayList<KeyableCubicBSpline>()
    p.forEachChild { name ->
        if (name != "contour") return@forEachChild p.skipElement()
        val closed = p.boolAttr("closed")
        val exclude = p.boolAttr("exclude")
        val knots = ArrayList<KeyableCBKnot>()
        p.forEachChild { k ->
            if (k != "knot") return@forEachChild p.skipElement()
            // A knot starts at the zero point, and its handles keep the constructor's defaults
            // unless curveIn or curveOut children appear.
            var knot = KeyableCBKnot(KeyableVector2D.ZERO)
            p.forEachChild { part ->
                knot = when (part) {
                    "p" -> knot.copy(p = unserializeKeyable(ns, p, part, isPackage))
                    "curveIn" -> knot.copy(curveIn = unserializeKeyable<Vector2D, KeyableVector2D>(ns, p, part, isPackage))
                    "curveOut" -> knot.copy(curveOut = unserializeKeyable<Vector2D, KeyableVector2D>(ns, p, part, isPackage))
                    else -> knot.also { p.skipElement() }
                }
            }
            knots.add(knot)
        }
        contours.add(KeyableCubicBSpline(knots, closed, exclude))
    }
    return KeyableCompoundCubicBSpline(contours)
}

private fun readDecoration(p: XmlPullParser, isPackage: Boolean): KeyableEdgeDecoration {
    // An unknown cap or join id falls back to Butt or Miter, while a missing attribute reads as
    // disabled, CENTER or NONE.
    var d = KeyableEdgeDecoration(
        enabled = p.boolAttr("enabled"),
        direction = p.enumAttr("direction", EdgeDecorationDirection.CENTER),
        cap = p.getAttributeValue(ns, "cap")?.let { c -> StrokeCap.values().firstOrNull { it.id == c } } ?: StrokeCap.Butt,
        join = p.getAttributeValue(ns, "join")?.let { j -> StrokeJoin.values().firstOrNull { it.id == j } } ?: StrokeJoin.Miter,
        end = p.enumAttr("end", StrokeEnd.NONE),
    )
    p.forEachChild { part ->
        d = when (part) {
            "color" -> d.copy(color = unserializeKeyable(ns, p, part, SolidColor.BLACK, isPackage))
            "size" -> d.copy(size = unserializeKeyable(ns, p, part, isPackage))
            "offset" -> d.copy(offset = unserializeKeyable(ns, p, part, isPackage))
            else -> d.also { p.skipElement() }
        }
    }
    return d
}

private fun readParam(p: XmlPullParser, into: MutableMap<String, KeyableUserParameterValue>, isPackage: Boolean) {
    // A parameter with no name is rejected. A repeated name overwrites the earlier value in the
    // target map.
    val name = p.getAttributeValue(ns, "name") ?: throw MalformedSceneException("Parameter without name")
    // int and bool are attributes, while the keyable kinds are child tags; a kind that is not
    // present keeps its default.
    var v = KeyableUserParameterValue(intValue = p.intAttr("int", 0), boolValue = p.boolAttr("bool"))
    p.forEachChild { part ->
        v = when (part) {
            "float" -> v.copy(floatValue = unserializeKeyable(ns, p, part, isPackage))
            "color" -> v.copy(colorValue = unserializeKeyable(ns, p, part, SolidColor.WHITE, isPackage))
            "vec2" -> v.copy(vec2DValue = unserializeKeyable(ns, p, part, isPackage))
            "vec3" -> v.copy(vec3DValue = unserializeKeyable(ns, p, part, isPackage))
            "vec4" -> v.copy(vec4DValue = unserializeKeyable(ns, p, part, isPackage))
            "quat" -> v.copy(quatValue = unserializeKeyable(ns, p, part, isPackage))
            "orientation" -> v.copy(orientationValue = unserializeKeyable(ns, p, part, isPackage))
            else -> v.also { p.skipElement() }
        }
    }
    into[name] = v
}

private fun readStroke(p: XmlPullParser): Stroke {
    // Splits on spaces and drops empty pieces, so doubled spaces or a missing attribute give an
    // empty or shorter list. For example, "1.5,2,0.8" becomes a point at (1.5, 2) with pressure
    // 0.8.
    val points = (p.getAttributeValue(ns, "points") ?: "").split(' ').filter { it.isNotEmpty() }.map { pt ->
        val c = pt.split(',').map { it.toFloat() }
        // A point with other than three comma parts is rejected; a part that is not a number
        // already threw NumberFormatException in toFloat.
        if (c.size != 3) throw MalformedSceneException("Bad stroke point '$pt'")
        StrokePoint(Vector2D(c[0], c[1]), c[2])
    }
    // When attributes are missing, a stroke is white, uses PEN and has width 10; the writer always
    // writes all three.
    val stroke = Stroke(
        points,
        p.getAttributeValue(ns, "color")?.let(::parseColor) ?: SolidColor.WHITE,
        p.enumAttr("tool", DrawingTool.PEN),
        p.getAttributeValue(ns, "width")?.toFloat() ?: 10f,
    )
    p.skipElement()
    return stroke
}
