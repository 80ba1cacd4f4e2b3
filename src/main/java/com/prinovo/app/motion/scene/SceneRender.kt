package com.prinovo.app.motion.scene

import android.opengl.GLES20
import app.core.ContextProvider
import app.gl.render.FrameTextureCacheSource
import app.gl.render.GlErrorChecks
import com.prinovo.gl.GLContext

/** What a render is for: the editor's preview or an export. */
enum class RenderMode { PREVIEW, EXPORT }

data class RenderSettings(val exportMode: Boolean = false)

/**
 * Renders [frame] of the scene into [gctx]'s current target, [width] x [height] pixels.
 * Only the background is drawn (cleared to transparent when not [opaque]): the layers' renderer
 * is not part of this tree.
 */
@Suppress("UNUSED_PARAMETER")
fun Scene.renderWithGpu(
    contentResolver: ContextProvider, frame: Int,
    width: Int, height: Int, viewportWidth: Int, viewportHeight: Int,
    gctx: GLContext, textureCache: FrameTextureCacheSource, renderMode: RenderMode,
    selection: SceneSelection, highlightElement: Long, editEnv: EditEnv,
    opaque: Boolean = true, visibilityOverrides: Boolean = false,
    viewportRect: Rectangle = Rectangle(0f, 0f, this.width.toFloat(), this.height.toFloat()),
    exportParams: ExportParams? = null, renderSettings: RenderSettings = RenderSettings()
) {
    GLES20.glViewport(0, 0, viewportWidth, viewportHeight)
    if (opaque) {
        GLES20.glClearColor(background.r, background.g, background.b, 1f)
    } else {
        GLES20.glClearColor(0f, 0f, 0f, 0f)
    }
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    GlErrorChecks.checkGlError()
}
