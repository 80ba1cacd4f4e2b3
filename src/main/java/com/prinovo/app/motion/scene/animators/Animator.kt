package com.prinovo.app.motion.scene.animators

import app.core.skipElement
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

/** An animator attached to a keyable, as stored in a project file: its kind and its settings. */
data class Animator<T>(val type: String, val settings: Map<String, String> = emptyMap())

fun <T> Animator<T>.serialize(namespace: String?, serializer: XmlSerializer) {
    serializer.startTag(namespace, "animator")
    serializer.attribute(namespace, "type", type)
    for ((k, v) in settings) serializer.attribute(namespace, k, v)
    serializer.endTag(namespace, "animator")
}

/** Reads the `animator` element at the parser, stopping on its END_TAG. */
fun <T> unserializeAnimator(ns: String?, parser: XmlPullParser): Animator<T> {
    parser.require(XmlPullParser.START_TAG, ns, "animator")
    val attrs = (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) }
    parser.skipElement()
    return Animator(attrs["type"] ?: "", attrs - "type")
}
