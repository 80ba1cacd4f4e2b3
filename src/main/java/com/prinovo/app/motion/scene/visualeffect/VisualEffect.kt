/*
 * Builds the effect catalogue from XML assets. initVisualEffects parses each file with
 * readVisualEffect, which keeps string, script and shadergroup children itself and hands every
 * other child tag to readUserParameter. The finished list and an id map go into file-level state
 * that visualEffects and visualEffectById read. Until initVisualEffects has run, both are empty
 * and lookups return null.
 */
package com.prinovo.app.motion.scene.visualeffect

import android.content.Context
import android.net.Uri
import android.util.Xml
import app.net.logDebug
import app.net.logInfo
import app.net.logWarningLazy
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.app.motion.scene.userparam.readUserParameter
import org.xmlpull.v1.XmlPullParser

/**
 * Parsed from the effect's type attribute by upper-casing it.
 */
enum class EffectType { GENERAL, DRAWING, TEXT }

/**
 * An effect of the catalogue, as its file in the app's assets declares it. [name], [desc] and the
 * parameter labels are keys into [localizedStrings] (language, then key).
 */
data class VisualEffect(
    val id: String,
    val name: String,
    val desc: String,
    val type: EffectType,
    val localizedStrings: Map<String, Map<String, String>>,
    val thumbnail: Uri?,
    val tags: Set<String>,
    val deprecated: Boolean,
    val internal: Boolean,
    val experimental: Boolean,
    val parameters: List<UserParameter>,
    /** Each group is a list of fragment shader sources, one per pass. */
    val shaderGroups: List<List<String>>,
    /** Names of built-in scripts that change the element. */
    val scripts: List<String>,
)

/**
 * Replaced as a whole by each initVisualEffects call.
 */
var visualEffects: List<VisualEffect> = emptyList()
    private set

/**
 * Built from the same list. If two files share an id, associateBy keeps the later one in sorted
 * file order.
 */
private var visualEffectsById: Map<String, VisualEffect> = emptyMap()

fun visualEffectById(id: String): VisualEffect? = visualEffectsById[id]

/**
 * Loads every .xml file in the assets folder [path], one effect per file.
 */
fun initVisualEffects(context: Context, path: String) {
    logDebug(context, LoadingEffectsMessage)
    val assets = context.assets
    // A null listing counts as empty. Sorting by file name keeps the catalogue order stable.
    val effects = assets.list(path).orEmpty().filter { it.endsWith(".xml") }.sorted().map { file ->
        assets.open("$path/$file").use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, "UTF-8")
            // Skips the XML prolog to reach the root start tag.
            parser.nextTag()
            readVisualEffect(parser, path)
        }
    }
    for (effect in effects) {
        for (key in listOf(effect.name, effect.desc)) {
            // A name or desc with no English string is only logged, and the effect is still
            // loaded.
            if (effect.localizedStrings["en"]?.containsKey(key) != true) {
                logWarningLazy(context, HardCodedStringMessage(effect, key))
            }
        }
    }
    // Assigned only after every file has parsed, so an exception in any file leaves the previous
    // catalogue in place.
    visualEffects = effects
    visualEffectsById = effects.associateBy { it.id }
    logInfo(context, EffectCountsSummary(effects))
}

private fun readVisualEffect(parser: XmlPullParser, path: String): VisualEffect {
    // Throws XmlPullParserException unless the root is an effect element.
    parser.require(XmlPullParser.START_TAG, null, "effect")
    fun attr(name: String) = parser.getAttributeValue(null, name)
    val id = attr("id")
    val name = attr("name")
    val desc = attr("desc") ?: ""
    // A missing type means GENERAL, and an unknown value throws IllegalArgumentException.
    val type = EffectType.valueOf((attr("type") ?: "general").uppercase())
    val thumbnail = attr("thumbnail")?.let { Uri.parse("file:///android_asset/$path/$it") }
    // Blank entries are dropped, so "a, ,b" gives {a, b}.
    val tags = attr("tags")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
    val deprecated = attr("deprecated") == "true"
    val internal = attr("internal") == "true"
    val experimental = attr("experimental") == "true"
    val strings = mutableMapOf<String, MutableMap<String, String>>()
    val parameters = mutableListOf<UserParameter>()
    val shaderGroups = mutableListOf<List<String>>()
    val scripts = mutableListOf<String>()
    // Ends at the effect's end tag.
    while (parser.nextTag() == XmlPullParser.START_TAG) {
        when (parser.name) {
            "string" -> {
                val lang = attr("lang")
                val key = attr("name")
                // nextText leaves the parser on the string's end tag. A repeated key in one
                // language overwrites the earlier text.
                strings.getOrPut(lang) { mutableMapOf() }[key] = parser.nextText()
            }
            "script" -> {
                scripts += attr("name")
                // Moves to the script's end tag, so a script element must be empty.
                parser.nextTag()
            }
            "shadergroup" -> {
                val passes = mutableListOf<String>()
                // Ends at the shadergroup's end tag. Every child must be a shader, or require
                // throws.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, "shader")
                    passes += parser.nextText()
                }
                shaderGroups += passes
            }
            else -> parameters += readUserParameter(parser)
        }
    }
    return VisualEffect(id, name, desc, type, strings, thumbnail, tags, deprecated, internal, experimental,
        parameters, shaderGroups, scripts)
}
