/*
 * Groups media summaries by bucketId through the keyOf and sourceIterator pair; a null bucketId is
 * a valid key, and each sourceIterator call starts a fresh iteration.
 */
package com.prinovo.app.motion.activities

import media.MediaSummary

class TimelineItemGrouping(private val items: Iterable<MediaSummary>) : Grouping<MediaSummary, String?> {

    override fun keyOf(element: MediaSummary) = element.bucketId

    override fun sourceIterator() = items.iterator()
}
