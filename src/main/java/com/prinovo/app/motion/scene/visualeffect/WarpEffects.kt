package com.prinovo.app.motion.scene.visualeffect

/** Whether the effect moves pixels rather than only recolouring them; its file tags it "Warp". */
val VisualEffect.hasWarpEffects: Boolean get() = "Warp" in tags
