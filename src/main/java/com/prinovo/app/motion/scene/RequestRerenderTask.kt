/*
 * Task queued by SurfaceChangeTask through runInRenderer; it logs the request, then re-renders the
 * player's current frame.
 */
package com.prinovo.app.motion.scene

import app.net.logDebug
internal class RequestRerenderTask(val player: ScenePlayer) : Function0<Unit> {
    override fun invoke() {
        player.logDebug(RequestRerenderLog)
        player.reRenderCurrentFrame() ;
    }
}
