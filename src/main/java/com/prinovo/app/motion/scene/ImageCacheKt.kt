package com.prinovo.app.motion.scene

import com.facebook.drawee.backends.pipeline.Fresco

/**
 * Frees the images the image pipeline holds in memory: the decoded ones, and with [includeEncoded]
 * the encoded bytes as well.
 */
fun trimImageCacheMemory(includeEncoded: Boolean) {
    val pipeline = Fresco.getImagePipeline()
    if (includeEncoded) pipeline.clearMemoryCaches() else pipeline.bitmapMemoryCache.removeAll { true }
}
