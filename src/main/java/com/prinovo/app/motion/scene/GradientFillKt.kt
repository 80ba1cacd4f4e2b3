/*
 * Reads and writes a GradientFill as one XML element whose attributes hold the gradient type, two
 * hex colors and start and end points. The type name is lowercased on write and uppercased on
 * read, so both directions agree, and serialization writes nothing when the fill equals the given
 * default.
 */
package com.prinovo.app.motion.scene

import android.graphics.Color
import app.core.findEnumByName
import app.core.parseHexInt
import app.core.skipToEndTag
import java.io.IOException
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

/**
 * Parses a [GradientFill] from the `gradient` element at the current parser position.
 * Missing or unreadable attributes fall back to a black-to-white linear gradient from (0,0) to (1,1).
 */
@Throws(IOException::class, XmlPullParserException::class)
fun gradientFillFromXml(ns: String?, parser: XmlPullParser): GradientFill {
    parser.require(XmlPullParser.START_TAG, ns, "gradient")
    // An absent attribute gives LINEAR, as does any null from the enum lookup.
    val type = parser.getAttributeValue(ns, "type")?.let {
        findEnumByName(GradientType.values(), it.uppercase(Locale.ENGLISH))
    } ?: GradientType.LINEAR
    // The second let is not null-safe, so a missing value or a null from parseHexInt reaches it
    // and picks black. Otherwise each Android channel byte is scaled to 0–1. For example,
    // 0xFF808080 gives about 0.502 for red, green and blue and 1 for alpha.
    val startColor = parser.getAttributeValue(ns, "startColor")?.let(String::parseHexInt).let {
        if (it == null) SolidColor.BLACK else SolidColor(
            Color.red(it)/255f, Color.green(it)/255f,
            Color.blue(it)/255f, Color.alpha(it)/255f
        )
    }
    val endColor = parser.getAttributeValue(ns, "endColor")?.let(String::parseHexInt).let {
        if (it == null) SolidColor.WHITE else SolidColor(
            Color.red(it)/255f, Color.green(it)/255f,
            Color.blue(it)/255f, Color.alpha(it)/255f
        )
    }
    val startLoc = parser.getAttributeValue(ns, "start")?.toVector2DOrNull() ?: Vector2D.ZERO
    val endLoc = parser.getAttributeValue(ns, "end")?.toVector2DOrNull() ?: Vector2D.ONE

    skipToEndTag(parser)
    return GradientFill(type, startColor, endColor, startLoc, endLoc)
}

/** Serialize this fill into the given XML, if it is different from [default]. */
@Throws(IOException::class)
fun GradientFill.serialize(default: GradientFill, namespace: String?, serializer: XmlSerializer, tag: String) {
    if (this != default) {
        serializer.startTag(namespace, tag)
        serializer.attribute(namespace, "type", this.type.name.lowercase(Locale.ENGLISH))

        // padStart keeps eight digits for small values, so 0x00FF0000 becomes 00ff0000 rather than
        // the six-digit ff0000.
        val s = Integer.toHexString(this.startColor.toInt()).padStart(8, '0')
        serializer.attribute(namespace, "startColor", "#$s")

        val e = Integer.toHexString(this.endColor.toInt()).padStart(8, '0')
        serializer.attribute(namespace, "endColor", "#$e")

        serializer.attribute(namespace, "start", this.startLocation.toString())
        serializer.attribute(namespace, "end", this.endLocation.toString())
        serializer.endTag(namespace, tag)
    }
}
