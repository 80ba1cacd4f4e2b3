package com.prinovo.app.motion.scene

/**
 * Defines the style of join used at the vertices of a stroke, each identified by a string id.
 */
enum class StrokeJoin(val id: String) {
    /**
     * Each id is the lowercase form of its name and must stay distinct.
     */
    Miter("miter"),

    Round("round"),

    Bevel("bevel");
}
