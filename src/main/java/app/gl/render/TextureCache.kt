package app.gl.render

import android.net.Uri
import com.prinovo.gl.GLContext
import com.prinovo.gl.PixelFormat
import java.io.Closeable

/** Where a render finds the decoded video frame of a layer, by its media and track. */
interface FrameTextureCacheSource {
    /** The frame of [uri] decoded for [trackId], or null when none has come yet. */
    fun frameFor(uri: Uri, trackId: Long): GlFrame?
}

/**
 * The newest decoded video frame of each track, with the frame number (on the scene's clock) it
 * shows. [frameIndex] is the frame being rendered, -1 while not known.
 */
class TextureCache(private val gctx: GLContext, val pixelFormat: PixelFormat) : FrameTextureCacheSource, Closeable {
    private class Entry(val uri: Uri, val ptsFrame: Int, val frame: GlFrame)

    private val entries = HashMap<Long, Entry>()

    var frameIndex = -1

    /** Starts a frame: frames whose texture was released meanwhile are forgotten. */
    fun prepareFrame() {
        entries.values.removeAll { !it.frame.isLive }
    }

    fun updateTextureCache(uri: Uri, trackId: Long, ptsFrame: Int, frame: GlFrame) {
        entries[trackId] = Entry(uri, ptsFrame, frame)
    }

    /** The frame number the cached frame of [trackId] shows, or null when there is none. */
    fun ptsFrameOf(trackId: Long): Int? = entries[trackId]?.ptsFrame

    fun remove(trackId: Long): GlFrame? = entries.remove(trackId)?.frame

    override fun frameFor(uri: Uri, trackId: Long): GlFrame? =
        entries[trackId]?.takeIf { it.uri == uri && it.frame.isLive }?.frame

    override fun close() {
        entries.values.forEach { gctx.releaseSurfaceTexture(it.frame.surfaceTexture) }
        entries.clear()
    }
}
