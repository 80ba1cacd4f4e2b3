/*
 * Reads and writes animatable values (keyables) as XML through XmlSerializer and XmlPullParser.
 * serialize writes nothing for an unkeyed, unanimated value equal to a given default. Otherwise it
 * writes one element holding either a single "value" attribute or a list of "kf" children, plus
 * any animator children. unserializeKeyable reverses this. It picks a string parser from the
 * runtime type of the default, collects "kf" and "animator" children, and builds the matching
 * concrete keyable. The reified overload derives the default from the type argument and delegates
 * to it.
 */
package com.prinovo.app.motion.scene

import android.graphics.Color
import app.core.parseHexInt
import app.core.serializeTime
import app.core.serializeValue
import app.core.skipElement
import com.prinovo.app.motion.easing.LinearEasing
import com.prinovo.app.motion.easing.easingFromSerializedString
import com.prinovo.app.motion.scene.animators.Animator
import com.prinovo.app.motion.scene.animators.serialize
import com.prinovo.app.motion.scene.animators.unserializeAnimator
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

fun <T> Keyable<T>.serialize(o: T, namespace: String?, serializer: XmlSerializer, tag: String, extras: Map<String, String> = emptyMap()) {
    // This empty branch writes no tag for a value with no keyframes, or for one that is unkeyed,
    // has no animators and equals o. Reading an absent tag then falls back to the caller's
    // default.
    if (keyframes.isEmpty() || (!keyed && keyframes[0].value == o && animators.isEmpty())) {

    } else {

        serializer.startTag(namespace, tag)

        for ((key, value) in extras) {
            serializer.attribute(namespace, key, value)
        }

        if (!keyed) {
            // The attribute is left out when the value equals o, because a reader given o as its
            // default rebuilds it. A null o still forces the attribute. For example, a keyframe of
            // 0.5 with o = 0.0 writes value="0.5".
            if (keyframes[0].value != o || o == null) {
                serializer.attribute(namespace, "value", keyframes[0].value.serializeValue())
            }

            animators.forEach { animator ->
                animator.serialize(namespace, serializer)
            }
        } else {
            animators.forEach { animator ->
                animator.serialize(namespace, serializer)
            }
            keyframes.forEach { kf ->
                serializer.startTag(namespace, "kf")
                serializer.attribute(namespace, "t", kf.time.serializeTime())
                serializer.attribute(namespace, "v", kf.value.serializeValue())
                // Linear easing and Smoothing.None are left out because the reader substitutes
                // exactly these when "e" or "s" is absent.
                if (kf.easing != LinearEasing) {
                    serializer.attribute(namespace, "e", kf.easing.serializeToString())
                }
                if (kf.smoothing != Smoothing.None) {
                    serializer.attribute(namespace, "s", kf.smoothing.serializeToString())
                }
                serializer.endTag(namespace, "kf")
            }
        }

        serializer.endTag(namespace, tag)
    }
}

/**
 * Expects the parser on a START_TAG named tag and leaves it on the matching END_TAG. The runtime
 * type of default selects both the string parser and the concrete keyable class. Any type that is
 * not listed throws IllegalArgumentException before anything is read.
 */
fun <T: Any, KEYABLE: Keyable<T>> unserializeKeyable(ns: String?, parser: XmlPullParser, tag: String, default: T, isPackage: Boolean): KEYABLE {

    val valueParser: (String) -> T?
    when(default) {
        is Float -> {
            // Non-finite floats become 0f. Unparseable text yields null, which callers turn into
            // MalformedSceneException.
            val fp = { s: String ->
                s.toFloatOrNull()?.let { a -> if(a.isInfinite() || a.isNaN()) 0f else a }
            }
            @Suppress("UNCHECKED_CAST")
            valueParser = fp as (String) -> T?
        }
        is Double -> {
            val p = { s: String ->
                s.toDoubleOrNull()
            }
            @Suppress("UNCHECKED_CAST")
            valueParser = p as (String) -> T?
        }
        is Vector2D -> {
            val p = { s: String ->
                s.toVector2DOrNull()
            }
            @Suppress("UNCHECKED_CAST")
            valueParser = p as (String) -> T?
        }
        is Vector3D -> {
            val p = { s: String ->
                s.toVector3DOrNull()
            }
            @Suppress("UNCHECKED_CAST")
            valueParser = p as (String) -> T?
        }
        is Vector4D -> {
            val p = { s: String ->
                s.toVector4DOrNull()
            }
            @Suppress("UNCHECKED_CAST")
            valueParser = p as (String) -> T?
        }
        is Quaternion -> {
            val p = { s: String ->
                s.toQuaternionOrNull()
            }
            @Suppress("UNCHECKED_CAST")
            valueParser = p as (String) -> T?
        }
        is SolidColor -> {
            // The parsed int is split into ARGB bytes scaled to 0..1, so an alpha byte of 255
            // gives 1.0. This parser itself never returns null.
            val p = { s: String ->
                val color = s.parseHexInt()
                SolidColor(Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f, Color.alpha(color) / 255.0f)
            }
            @Suppress("UNCHECKED_CAST")
            valueParser = p as (String) -> T?
        }
        else -> throw IllegalArgumentException()
    }

    parser.require(XmlPullParser.START_TAG, ns, tag)
    val aValueString = parser.getAttributeValue(ns, "value")
    val kfList = mutableListOf<Keyframe<T>>()
    var animatorList = mutableListOf<Animator<T>>()
    // Each recognised child is consumed through its own END_TAG. The first END_TAG seen here is
    // therefore the closing tag of the element itself. Text events are ignored.
    while(true) {
        val eventType = parser.next()
        if(eventType == XmlPullParser.END_TAG)
            break
        if(parser.eventType == XmlPullParser.START_TAG) {
            val tagDepth = parser.depth
            when(parser.name) {
                "animator" -> {animatorList.add(unserializeAnimator(ns, parser))}
                "kf" -> {
                    // A missing, infinite or NaN "t" becomes 0.0f. A non-numeric "t" throws
                    // NumberFormatException from toFloat.
                    val time = parser.getAttributeValue(ns, "t")?.toFloat().let { flt: Float? ->
                        if(flt?.isInfinite() == true || flt?.isNaN() == true) 0.0f
                        else flt ?: 0.0f
                    }
                    // A missing or unparseable "v" rejects the whole element, unlike "t".
                    val value = parser.getAttributeValue(ns, "v")?.let { aString ->
                        @Suppress("UNCHECKED_CAST")
                        (valueParser(aString))
                    } ?: throw MalformedSceneException()
                    val easing = parser.getAttributeValue(ns, "e")?.let { easingFromSerializedString(it, isPackage) } ?: LinearEasing
                    val smoothing = parser.getAttributeValue(ns, "s")?.let { smoothingFromSerializedString(it) } ?: Smoothing.None
                    kfList.add(Keyframe(value, time, easing, smoothing))
                    // This moves the parser past the kf element's contents, so the depth check
                    // below finds its END_TAG.
                    parser.skipElement()
                } else -> parser.skipElement()
            }
            // Every child handler must end on that child's END_TAG at the depth where it started.
            // Otherwise the outer loop would treat a nested END_TAG as the end of tag.
            if(parser.eventType != XmlPullParser.END_TAG || parser.depth != tagDepth)
                throw IllegalStateException("Did not consume all tag contents")
        }
    }
    if(aValueString != null) {
        // The writer produces either a value attribute or keyframes, never both, so a mix is
        // rejected.
        if(kfList.isNotEmpty()) { //We somehow have a value attribute and also keyframes.
            throw MalformedSceneException()
        }
        val value = (valueParser(aValueString) ?: throw MalformedSceneException())
        kfList.add(Keyframe(value, 0.0f))
    }
    // keyed is true only when keyframes came from kf children. A value attribute gives an unkeyed
    // keyable with one keyframe at time 0. An element with neither also becomes unkeyed, holding
    // default at time 0.
    val keyed = aValueString == null && kfList.isNotEmpty()
    if(kfList.isEmpty()) {
        @Suppress("UNCHECKED_CAST")
        kfList.add(Keyframe(default as T, 0.0f))
    }
    // The branches mirror the parser choice above, so each cast matches the element type of
    // kfList.
    val outKeyable: Keyable<T> = when (default) {
        is Float -> {
            @Suppress("UNCHECKED_CAST")
            KeyableFloat(keyed, kfList as List<Keyframe<Float>>, animatorList as List<Animator<Float>>) as Keyable<T>
        }
        is Double -> {
            @Suppress("UNCHECKED_CAST")
            KeyableDouble(keyed, kfList as List<Keyframe<Double>>, animatorList as List<Animator<Double>>) as Keyable<T>
        }
        is Vector2D -> {
            @Suppress("UNCHECKED_CAST")
            KeyableVector2D(keyed, kfList as List<Keyframe<Vector2D>>, animatorList as List<Animator<Vector2D>>) as Keyable<T>
        }
        is Vector3D -> {
            @Suppress("UNCHECKED_CAST")
            KeyableVector3D(keyed, kfList as List<Keyframe<Vector3D>>, animatorList as List<Animator<Vector3D>>) as Keyable<T>
        }
        is Vector4D -> {
            @Suppress("UNCHECKED_CAST")
            KeyableVector4D(keyed, kfList as List<Keyframe<Vector4D>>, animatorList as List<Animator<Vector4D>>) as Keyable<T>
        }
        is SolidColor -> {
            @Suppress("UNCHECKED_CAST")
            KeyableSolidColor(keyed, kfList as List<Keyframe<SolidColor>>, animatorList as List<Animator<SolidColor>>) as Keyable<T>
        }
        is Quaternion -> {
            @Suppress("UNCHECKED_CAST")
            KeyableQuaternion(keyed, kfList as List<Keyframe<Quaternion>>, animatorList as List<Animator<Quaternion>>) as Keyable<T>
        }
        else -> throw IllegalStateException()
    }
    @Suppress("UNCHECKED_CAST")
    return outKeyable as KEYABLE
}

/**
 * An element without a value reads back as this per-type default. For a round trip, the writer's o
 * must equal it.
 */
inline fun <reified T: Any, reified KEYABLE: Keyable<T>> unserializeKeyable(ns: String?, parser: XmlPullParser, tag: String, isPackage: Boolean): KEYABLE {
    val x = when(T::class) {
        Float::class -> 0.0f
        Double::class -> 0.0
        Vector2D::class -> Vector2D()
        Vector3D::class -> Vector3D()
        Vector4D::class -> Vector4D()
        Quaternion::class -> Quaternion.IDENTITY
        SolidColor::class -> SolidColor()
        else -> throw IllegalArgumentException()
    }
    @Suppress("UNCHECKED_CAST")
    x as T
    return unserializeKeyable(ns, parser, tag, x, isPackage)
}
