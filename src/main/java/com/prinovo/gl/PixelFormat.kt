/*
 * Maps pixel layouts to GLES format and type constants and bytes per pixel.
 */
package com.prinovo.gl

import android.opengl.GLES20

enum class PixelFormat(val glFormat: Int, val glType: Int, val bytesPerPixel: Int) {
    RGBA8888(GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 4),
    RGB565(GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, 2),
    RGB_888(GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, 3),
}
