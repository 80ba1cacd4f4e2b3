/*
 * Declares what a scene renderer must handle: error lists, texture cache updates and synchronous
 * releases keyed by track id, and rendering a frame at a given time.
 */
package com.prinovo.app.motion.scene

import android.graphics.SurfaceTexture
import app.media.ErrorRange
import java.util.concurrent.LinkedBlockingQueue

interface SceneRenderer {
    fun notifyErrors(errors: List<ErrorRange>, newErrors: List<ErrorRange>)
    fun releaseFromTextureCacheSync(trackId: Long, surfaceTexture: SurfaceTexture)
    fun updateTextureCache(trackId: Long, surfaceTexture: SurfaceTexture, width: Int, height: Int, decodedPtsQueue: LinkedBlockingQueue<Long>)
    fun renderFrameAtTime(time: Long)
}
