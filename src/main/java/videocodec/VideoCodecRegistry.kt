/*
 * Keeps a tag for each registered MediaCodec and publishes how many are held as the Crashlytics
 * key videoCodecCount. register and unregister change the map, log every tag and read the size
 * under one lock on the map, then log the count outside the lock. Weak keys let a codec that is no
 * longer referenced drop out without an unregister call.
 */
package videocodec

import android.media.MediaCodec
import app.net.logDebug
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.WeakHashMap

object VideoCodecRegistry {

    private val codecTags = WeakHashMap<MediaCodec, String>()

    fun register(codec: MediaCodec, tag: String) {
        logDebug(VideoCodecRegistry) { "registerVideoCodec[$tag] IN" }
        val count = synchronized(codecTags) {
            // Registering the same codec again replaces its tag without raising the count.
            codecTags[codec] = tag
            codecTags.forEach { 
                logDebug(VideoCodecRegistry) { "registerVideoCodec     CODEC:${it.value}" }
            }
            codecTags.size.also { FirebaseCrashlytics.getInstance().setCustomKey("videoCodecCount", it) }
        }

        logDebug(VideoCodecRegistry) { "registerVideoCodec[$tag] : count=$count" }
    }

    fun unregister(codec: MediaCodec) {
        logDebug(VideoCodecRegistry) { "unregisterVideoCodec IN" }
        var tag:String? = null
        val count = synchronized(codecTags) {
            // A codec that was never registered gives null here and leaves the count unchanged.
            tag = codecTags.remove(codec)
            codecTags.forEach {
                logDebug(VideoCodecRegistry) { "registerVideoCodec     CODEC:${it.value}" }
            }
            codecTags.size.also { FirebaseCrashlytics.getInstance().setCustomKey("videoCodecCount", it) }
        }
        logDebug(VideoCodecRegistry) { "unregisterVideoCodec[$tag] : count=$count" }
    }
}
