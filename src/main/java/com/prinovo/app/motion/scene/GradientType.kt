package com.prinovo.app.motion.scene

/**
 * The kinds of gradient a [GradientFill] can use.
 */
enum class GradientType { LINEAR, RADIAL, SWEEP }
