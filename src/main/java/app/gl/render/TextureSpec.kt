/*
 * Describes a texture to allocate: its size, pixel format and filters, by default RGBA8888 with
 * linear filtering.
 */
package app.gl.render

import android.opengl.GLES20
import com.prinovo.gl.PixelFormat

data class TextureSpec(
    val width: Int,
    val height: Int,
    val format: PixelFormat = PixelFormat.RGBA8888,
    val magFilter: Int = GLES20.GL_LINEAR,
    val minFilter: Int = GLES20.GL_LINEAR
)
