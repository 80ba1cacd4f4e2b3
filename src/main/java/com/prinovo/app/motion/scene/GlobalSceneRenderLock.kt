package com.prinovo.app.motion.scene

/** Process-wide lock object for scene rendering. */
internal object GlobalSceneRenderLock
