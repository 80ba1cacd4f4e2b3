package com.prinovo.app.motion.scene.userparam

import com.prinovo.app.motion.scene.Vector2D
import org.xmlpull.v1.XmlPullParser

/**
 * Reads one parameter element of an effect or live-shape file, e.g.
 * `<slider name="amount" label="amount" min="0" max="1" default="0.5" type="percent"/>` or
 * `<point name="size" label="size" default="200,100" type="size"/>`, and moves past its end tag.
 */
fun readUserParameter(parser: XmlPullParser): UserParameter {
    fun attr(name: String) = parser.getAttributeValue(null, name)
    fun float(name: String) = attr(name).toFloat()
    val name = attr("name")
    val label = attr("label") ?: name
    val param = when (parser.name) {
        "slider" -> UserParameter.Slider(name, label, float("min"), float("max"), float("default"),
            SliderType.valueOf((attr("type") ?: "number").uppercase()))
        "spinner" -> UserParameter.Spinner(name, label, float("min"), float("max"), float("default"),
            SliderType.valueOf((attr("type") ?: "number").uppercase()))
        "point" -> {
            val (x, y) = attr("default").split(',').map { it.trim().toFloat() }
            UserParameter.Point(name, label, Vector2D(x, y), PointType.valueOf((attr("type") ?: "position").uppercase()))
        }
        else -> throw IllegalArgumentException("unknown parameter kind <${parser.name}> at line ${parser.lineNumber}")
    }
    parser.nextTag()
    return param
}
