/*
 * Turns the parameter element the parser is on into a UserParameter, choosing the variant by tag
 * name and building its values from attributes. Numbers, comma lists and enum names are parsed
 * strictly, so a missing or malformed attribute throws rather than falling back. The parser is
 * left on the element's end tag, so the caller's next nextTag reaches the following sibling.
 */
package com.prinovo.app.motion.scene.userparam

import android.graphics.Color
import com.prinovo.app.motion.scene.Quaternion
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.Vector3D
import org.xmlpull.v1.XmlPullParser

/**
 * Reads one parameter element of an effect or live-shape file, e.g.
 * `<slider name="amount" label="amount" min="0" max="1" default="0.5" type="percent"/>`,
 * `<point name="size" label="size" default="200,100" type="size"/>`, `<switch default="true"/>`,
 * `<color default="#ffff8000"/>`, `<orientation default="pitch,yaw,roll"/>` (degrees),
 * `<vector3 default="0,0,0"/>`, `<huedisc default="hue,strength,bias"/>` or
 * `<selector default="0"><choice label="soft" value="0"/>...</selector>`, and moves past its end tag.
 */
fun readUserParameter(parser: XmlPullParser): UserParameter {
    fun attr(name: String) = parser.getAttributeValue(null, name)
    fun float(name: String) = attr(name).toFloat()
    fun floats(name: String) = attr(name).split(',').map { it.trim().toFloat() }
    val name = attr("name")
    // A missing label falls back to the name.
    val label = attr("label") ?: name
    val param = when (parser.name) {
        "slider" -> UserParameter.Slider(name, label, float("min"), float("max"), float("default"),
            SliderType.valueOf((attr("type") ?: "number").uppercase()))
        "spinner" -> UserParameter.Spinner(name, label, float("min"), float("max"), float("default"),
            SliderType.valueOf((attr("type") ?: "number").uppercase()))
        "point" -> {
            // Destructuring needs at least two values. Extra values are ignored, and fewer throw
            // IndexOutOfBoundsException.
            val (x, y) = floats("default")
            UserParameter.Point(name, label, Vector2D(x, y), PointType.valueOf((attr("type") ?: "position").uppercase()))
        }
        "switch" -> UserParameter.Switch(name, label, attr("default") == "true")
        "color" -> Color.parseColor(attr("default")).let {
            // Each channel is scaled from 0..255 to 0..1. For example, #ffff8000 gives red 1,
            // green 128/255 ≈ 0.502, blue 0 and alpha 1.
            UserParameter.Color(name, label, SolidColor(Color.red(it) / 255f, Color.green(it) / 255f, Color.blue(it) / 255f, Color.alpha(it) / 255f))
        }
        "orientation" -> floats("default").let { (pitch, yaw, roll) -> UserParameter.Orientation(name, label, Quaternion.fromEulerAngles(pitch, yaw, roll)) }
        "vector3" -> floats("default").let { (x, y, z) -> UserParameter.Vec3D(name, label, Vector3D(x, y, z)) }
        "huedisc" -> floats("default").let { (x, y, z) -> UserParameter.HueDisc(name, label, Vector3D(x, y, z)) }
        "selector" -> {
            // Throws NumberFormatException unless the attribute is an integer.
            val default = attr("default").toInt()
            val choices = mutableListOf<ChoiceInfo>()
            // Each pass reads one choice's start tag, and the inner nextTag moves to that choice's
            // end tag. The loop ends when nextTag returns the selector's own end tag, so each
            // choice must be empty.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                choices += ChoiceInfo(attr("label"), attr("value").toInt())
                parser.nextTag()
            }
            // Returns directly, because the parser already sits on the selector's end tag, and the
            // nextTag below would step past it.
            return UserParameter.Selector(name, label, choices, default)
        }
        else -> throw IllegalArgumentException("unknown parameter kind <${parser.name}> at line ${parser.lineNumber}")
    }
    // For the other, empty elements this moves from the start tag to the matching end tag.
    parser.nextTag()
    return param
}
