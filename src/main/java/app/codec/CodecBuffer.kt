/*
 * Holds one codec buffer together with its end-of-stream flag, keyframe flag and presentation
 * timestamp, and compares and hashes instances by all four fields.
 */
package app.codec

import java.nio.ByteBuffer

internal class CodecBuffer(val buffer: ByteBuffer, val eos: Boolean, val keyframe: Boolean, val presentationTimeUs: Long) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CodecBuffer) return false

        // ByteBuffer equality and hash cover only the remaining bytes, so moving the buffer's
        // position or changing its contents changes equality and hashCode.
        if (buffer != other.buffer) return false
        if (eos != other.eos) return false
        if (keyframe != other.keyframe) return false
        return presentationTimeUs == other.presentationTimeUs
    }

    override fun hashCode(): Int {
        var result = buffer.hashCode()
        result = 31 * result + (if (eos) 1 else 0)
        result = 31 * result + (if (keyframe) 1 else 0)
        result = 31 * result + presentationTimeUs.hashCode()
        return result
    }

    override fun toString(): String {
        return "CodecBuffer(buffer=$buffer, eos=$eos, keyframe=$keyframe, presentationTimeUs=$presentationTimeUs)"
    }
}
