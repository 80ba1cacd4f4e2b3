/*
 * Trims whitespace and parses a float, giving null on unparsable input.
 */
package com.prinovo.app.motion.scene

internal val parseFloat = { s: String -> s.trim().toFloatOrNull() }
