package com.prinovo.app.motion.scene.scripting

import com.prinovo.app.motion.scene.Scene

/** What a built-in effect script sees: the scene its element is in, and the element's fractional time. */
data class ScriptEnv(val scene: Scene, val time: Float)
