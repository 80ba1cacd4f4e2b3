/*
 * Groups MediaSummary items by bucketId for Kotlin's Grouping operations such as eachCount; each
 * sourceIterator call starts a fresh pass over the iterable.
 */
package com.prinovo.app.motion.activities.mediabrowser

import media.MediaSummary

import kotlin.collections.Grouping

private class MediaSummaryGrouping(
    private val iterator: Iterable<MediaSummary>
) : Grouping<MediaSummary, Any?> {

    override fun sourceIterator(): Iterator<MediaSummary> = iterator.iterator()

    override fun keyOf(element: MediaSummary): Any? {
        return element.bucketId
    }
}
