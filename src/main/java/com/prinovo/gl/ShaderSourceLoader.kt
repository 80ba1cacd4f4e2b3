package com.prinovo.gl

import android.content.res.AssetManager

/**
 * Reads shader sources shipped as assets under [dir], e.g. "shaders/solid.frag".
 */
class ShaderSourceLoader(private val assets: AssetManager, private val dir: String) {
    fun load(fileName: String): String =
        assets.open("$dir/$fileName").bufferedReader().use { it.readText() }
}
