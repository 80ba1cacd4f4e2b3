// Stands in for the device's video encoder, which Robolectric's MediaCodec shadow has no input surface for
// (createInputSurface and signalEndOfInputStream are native there): createInputSurface gives a surface,
// and each frame that GL presents on it (BlankEGL14.eglSwapBuffers) comes out as one encoded buffer, the
// frame's number in 4 bytes, timed by the configured frame rate; signalEndOfInputStream ends the stream. The output
// format change comes before the first buffer, as Robolectric's shadow does for every codec (the audio
// encoder's among them), and the muxer shadow writes the samples it is given.
package host

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.util.concurrent.ConcurrentHashMap

@Implements(MediaCodec::class)
class SurfaceEncoder : ShadowMediaCodec() {
    private var frames = 0

    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(false)).also { inputs[it] = this }

    @Implementation
    protected fun signalEndOfInputStream() = encode(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)

    private fun encode(size: Int, flags: Int) {
        val index = native_dequeueInputBuffer(0)
        check(index >= 0) { "the encoder's buffers are all taken" }
        getBuffer(true, index).apply { clear(); putInt(frames) }
        val fps = inputFormat.getNumber(MediaFormat.KEY_FRAME_RATE).toDouble()
        native_queueInputBuffer(index, 0, size, (frames++ * 1_000_000 / fps).toLong(), flags)
    }

    companion object {
        private val inputs = ConcurrentHashMap<Surface, SurfaceEncoder>()

        /** A frame presented on [window]: the encoder whose input surface it is encodes it. */
        fun present(window: Any?) {
            inputs[window]?.encode(4, 0)
        }
    }
}
