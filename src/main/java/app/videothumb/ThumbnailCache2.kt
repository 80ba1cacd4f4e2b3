/*
 * Keeps video thumbnails in a byte-bounded LRU keyed by (video, ms), plus a per-video index of
 * weak references bucketed into 4-second slots. insert writes to both. cachedThumb finds the
 * covering value through the index, then reads it again from the LRU, so a value the LRU has
 * evicted is a miss even if its weak reference still resolves. The index is only touched under
 * ThumbIndexLock. The queue methods only set or poll ActiveThreads under its monitor.
 */
package app.videothumb

import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThumbnailCache2 {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val isCacheEnabled = true

    private val isCleanupEnabled = true

    private val bitmapLru = object : LruCache<Pair<Uri, Int>, CachedVideoThumbValue>(
        // 32 MiB
        1024*1024*32,
    ) {
        // Only the entry stored under the interval's start ms is charged the bitmap's byte size.
        // The same value stored under any other ms costs 1, so each bitmap counts once against the
        // 32 MiB limit.
        override fun sizeOf(key: Pair<Uri, Int>?, value: CachedVideoThumbValue?): Int {
            return when {
                key?.second == value?.prevIdrMs && value != null -> value.bm.allocationByteCount
                else -> 1
            }
        }
    }

    private val bitmapsByUri = mutableMapOf<Uri, Array<MutableList<WeakReference<CachedVideoThumbValue>>>>()
    private val placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    private val rangesByUri = mutableMapOf<Uri, List<Pair<Int, Int>>>()

    private var insertCounter = 0

    /**
     * Caches value under pair (video, ms) and indexes it by the time slot of that ms.
     */
    internal fun insert(pair: Pair<Uri, Int>, value: CachedVideoThumbValue) {
        bitmapLru.put(pair, value)

        synchronized(ThumbIndexLock) {
            val uri = pair.first
            var array = bitmapsByUri[uri]
            if (array == null) {
                array = Array(1800) { mutableListOf<WeakReference<CachedVideoThumbValue>>() }
                bitmapsByUri[uri] = array
            }
            // Slots are 4000 ms wide and wrap after 1800 of them. For example, 7500 ms lands in
            // slot 1, and 7,207,500 ms also lands in slot 1. ms must be non-negative, or the slot
            // index is negative.
            val slot = (pair.second / 4000) % array.size

            val list = array[slot]
            list.add(WeakReference(value))

            // Every 201st insert prunes cleared references and drops videos whose slots are all
            // empty.
            insertCounter++
            if (insertCounter > 200) {
                // remove WeakReferences to already garbage-collected thumbs
                var dirty: MutableList<Uri>? = null

                for (entry in bitmapsByUri.entries) {
                    val key = entry.key
                    val value = entry.value

                    for (ent2 in value) {
                        ent2.removeAll { it.get() == null }
                    }

                    if (value.all { it.isEmpty() }) {
                        if (dirty != null) {
                            dirty.add(key)
                        } else {
                            dirty = mutableListOf(key)
                        }
                    }
                }

                if (dirty != null) {
                    for (dirtyUri in dirty) {
                        bitmapsByUri.remove(dirtyUri)
                    }
                }

                insertCounter = 0
            }
        }
    }

    /**
     * The cached thumbnail of uri whose IDR interval holds timeMs, or null when none is cached
     * or the cache has dropped it. A hit counts as a use of the thumbnail.
     */
    fun cachedThumb(uri: Uri, timeMs: Int): Bitmap? = synchronized(ThumbIndexLock) {
        val slots = bitmapsByUri[uri] ?: return null
        // Only the slot of timeMs is scanned. A hit therefore needs a value inserted with an ms in
        // that same slot whose interval also holds timeMs.
        val value = slots[(timeMs / 4000) % slots.size].firstNotNullOfOrNull { ref ->
            ref.get()?.takeIf { timeMs >= it.prevIdrMs && timeMs < it.nextIdrMs }
        } ?: return null
        bitmapLru.get(uri to value.prevIdrMs)?.bm
    }

    fun suspendQueue() = synchronized(ActiveThreads) {
        ActiveThreads.running = false
    }

    /**
     * Busy-waits, clearing running on each pass, until ActiveThreads reports nothing pending.
     */
    fun drainQueue() {
        while (true) {
            synchronized(ActiveThreads) {
                ActiveThreads.running = false
                if (!ActiveThreads.hasPending()) {
                    return
                }
            }
        }
    }

    fun resumeQueue() = synchronized(ActiveThreads) {
        ActiveThreads.running = true
    }
}
