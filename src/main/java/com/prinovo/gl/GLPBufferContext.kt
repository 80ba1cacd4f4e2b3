package com.prinovo.gl

import app.ads.AppHolder
import app.gl.render.NullRenderTarget
import app.gl.render.PbufferTarget

/**
 * A GL context on a 1x1 pbuffer, for a thread that makes textures (as for decoders' surfaces) but
 * draws nothing. [makeCurrent] sets it up and makes it current on the calling thread.
 */
class GLPBufferContext(tag: String) {
    private val gctx = GLContext(tag, ShaderSourceLoader(AppHolder.app.assets, "shaders"))

    fun makeCurrent() {
        if (!gctx.isInitialized) gctx.currentTarget = PbufferTarget(1, 1)
        gctx.makeCurrent()
    }

    fun release() {
        gctx.currentTarget = NullRenderTarget
    }
}
