package com.prinovo.gl

import android.opengl.GLES20

/**
 * Texture wrap mode of a bitmap texture.
 */
@Suppress("EnumEntryName")
enum class WrapMode(val glWrap: Int) {
    clamp(GLES20.GL_CLAMP_TO_EDGE),
    repeat(GLES20.GL_REPEAT),
    mirrorRepeat(GLES20.GL_MIRRORED_REPEAT),
}
