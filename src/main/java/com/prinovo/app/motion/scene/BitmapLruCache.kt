package com.prinovo.app.motion.scene

import android.graphics.Bitmap
import android.util.LruCache

/** Bitmaps by key, the least recently used dropped first once they pass [maxBytes]. */
class BitmapLruCache<K : Any>(
    val name: String,
    maxBytes: Int = (Runtime.getRuntime().maxMemory() / 16).toInt()
) : LruCache<K, Bitmap>(maxBytes) {
    override fun sizeOf(key: K, value: Bitmap) = value.allocationByteCount
}
