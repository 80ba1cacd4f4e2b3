package com.prinovo.app.motion.scene

/**
 * Defines the style of the ends of a stroke, each identified by a string id.
 */
enum class StrokeCap(val id: String) {
    /**
     * Each id is the lowercase form of its name and must stay distinct.
     */
    Butt("butt"),

    Round("round"),

    Square("square");
}
