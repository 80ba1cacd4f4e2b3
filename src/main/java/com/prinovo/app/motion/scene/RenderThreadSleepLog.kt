/*
 * Builds the render loop's sleep debug message, reading the sleep time through a shared LongRef
 * and the player state when invoked.
 */
package com.prinovo.app.motion.scene

import kotlin.jvm.internal.Ref

internal class RenderThreadSleepLog(val sleepTime: Ref.LongRef, val player: ScenePlayer, val texturesAvailable: Boolean) : Function0<String> {
    override fun invoke(): String {
        // willRender is true only when pendingRenderFrame is non-negative, the context is
        // initialized and textures are available, so a pending value of -1 gives false.
        return "renderThread: sleepTime=${sleepTime.element} willRender=${player.pendingRenderFrame >= 0 && player.gctx.isInitialized && texturesAvailable} pendingRenderFrame=${player.pendingRenderFrame} validCtx=${player.gctx.isInitialized} texs=${texturesAvailable}"
    }
}
