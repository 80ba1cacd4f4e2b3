/*
 * Supplies an empty composition and a builder entry point that turns a configured MediaCompBuilder
 * into a MediaComp.
 */
package app.media

import app.core.ContextProvider

val EMPTY = MediaComp(emptyList(), 24000)

/**
 * The member property takes precedence, so this returns the same lazily computed result.
 */
val MediaComp.summary get() = summary

fun buildMediaComp(contentResolver: ContextProvider, builder: MediaCompBuilder.() -> Unit): MediaComp {
    val compBuilder = MediaCompBuilder(contentResolver)
    compBuilder.builder()
    // An unset framesPerHundredSeconds becomes 0.
    return MediaComp(compBuilder.tracks, compBuilder.framesPerHundredSeconds ?: 0)
}
