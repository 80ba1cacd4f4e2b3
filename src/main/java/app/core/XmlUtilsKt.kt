package app.core

import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.toInt
import org.xmlpull.v1.XmlPullParser

/** Skips the element whose START_TAG the parser is on, stopping on its END_TAG. */
fun XmlPullParser.skipElement() {
    require(XmlPullParser.START_TAG, null, null)
    var depth = 1
    while (depth > 0) {
        when (next()) {
            XmlPullParser.START_TAG -> depth++
            XmlPullParser.END_TAG -> depth--
            XmlPullParser.END_DOCUMENT -> throw org.xmlpull.v1.XmlPullParserException("Unexpected end of document")
        }
    }
}

/** Same as [skipElement], for callers that pass the parser. */
fun skipToEndTag(parser: XmlPullParser) = parser.skipElement()

/** A keyframe time as written to a project file. */
fun Float.serializeTime(): String = toString()

/** A keyed value as written to a project file; vectors and quaternions write their toString form. */
fun Any?.serializeValue(): String = when (this) {
    is SolidColor -> "#" + Integer.toHexString(toInt()).padStart(8, '0')
    else -> toString()
}
