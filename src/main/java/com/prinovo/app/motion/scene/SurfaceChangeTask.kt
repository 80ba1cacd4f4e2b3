package com.prinovo.app.motion.scene

import android.view.Surface

import app.gl.render.NullRenderTarget
import app.gl.render.SurfaceTarget

import app.net.logDebug
internal class SurfaceChangeTask(val player: ScenePlayer,
                                val newSurface: Surface?,
                                val oldSurface: Surface?) : Function0<Unit> {
    override fun invoke() {
        player.logDebug(SurfaceChangeLog(oldSurface, newSurface))
        // A null or invalid surface maps to NullRenderTarget, so no SurfaceTarget wraps an unusable
        // surface.
        player.gctx.currentTarget = when {
            newSurface == null || !newSurface.isValid -> NullRenderTarget
            else -> SurfaceTarget(newSurface)
        }
        player.renderThreadSurface = newSurface
        // An identity check: only a real target leads to a refresh or seek and a re-render.
        if (player.gctx.currentTarget !== NullRenderTarget) {
            // If something was drawn or is queued (-1 means none), refresh media instead of
            // seeking.
            if (player.didRender || player.pendingRenderFrame != -1) {
                    player.mediaCoord.flushTracks()
            } else {
                // nothing rendered or pending yet: start from the first frame
                player.seek(0 , true)
            }

            // Queued as its own renderer task, after the target and surface are set.
            player.runInRenderer(task = RequestRerenderTask(player))
        }
    }
}
