/*
 * Builds an import result for each picked media entry by reading only image bounds or video
 * metadata, not full content. Known sample images take their stored sizes; other images are
 * measured through an asset file descriptor and, if that throws an IOException, through a plain
 * input stream. Videos are probed and rejected when they lack a valid video track, run under 15
 * seconds or exceed the resolution limit from AppPreferences. Results keep the order of the
 * entries, but the list can be shorter than entries because some entries add nothing.
 */
package com.prinovo.app.motion.activities

import android.graphics.BitmapFactory
import com.prinovo.app.motion.persist.AppPreferences
import app.core.ContextProvider
import media.probeMedia
import media.MediaFile
import media.MediaType
import media.ProbeFailure
import sample.media.sampleMediaInfos
import java.io.FileInputStream
import java.io.IOException

internal class MediaInfoCollector(val entries: ArrayList<EditActivity.MediaEntry>, val activity: EditActivity, val contextProvider: ContextProvider): Function0<ArrayList<EditActivity.MediaImportResult>> {



    override inline fun invoke(): ArrayList<EditActivity.MediaImportResult> {
        val imported = arrayListOf<EditActivity.MediaImportResult>()
        val resolver = activity.contentResolver

        // Entries of a type other than IMAGE or VIDEO reach the empty else branch and add no
        // result.
        for (m in entries) {
            when (m.type) {
                MediaType.IMAGE -> {
                    // A sample is as large as the size it was offered at
                    val sample = sampleMediaInfos.firstOrNull { it.uri == m.uri }
                    if (sample != null) {
                        imported.add(EditActivity.MediaImportResult.ImageInfoResult(sample.width, sample.height, false, sample.entity.mimeType, m))
                        continue
                    }
                    try {
                        // A null descriptor skips the entry entirely, without the input-stream
                        // fallback and without adding a result.
                        val afd = resolver.openAssetFileDescriptor(m.uri, "r") ?: continue
                        afd.use {
                            FileInputStream(afd.fileDescriptor).use {
                                // An asset descriptor can point into the middle of a larger file,
                                // so the stream is moved to startOffset before decoding.
                                it.skip(afd.startOffset)
                                val o = BitmapFactory.Options().apply {
                                    // Bounds-only decoding fills outWidth, outHeight and
                                    // outMimeType without allocating pixels; the returned bitmap
                                    // is ignored.
                                    inJustDecodeBounds = true
                                }
                                BitmapFactory.decodeStream(it, null, o)

                                // Only right angles are accepted: 90 or 270 counts as rotated and
                                // 0 or 180 as not rotated, while any other value such as 45 yields
                                // Failed.
                                val isRotated = when (m.rotation) {
                                    0, 180 -> false
                                    90, 270 -> true
                                    else -> null
                                }
                                if (isRotated != null) {
                                    imported.add(EditActivity.MediaImportResult.ImageInfoResult(o.outWidth, o.outHeight, isRotated, o.outMimeType, m))
                                } else {
                                    imported.add(EditActivity.MediaImportResult.Failed)
                                }
                            }
                        }
                        // Reached only when the descriptor attempt threw no IOException, so the
                        // stream fallback below is skipped.
                        continue
                    } catch (_: IOException) {}

                    // The file descriptor could not be read; try a plain input stream instead
                    try {
                        // Same bounds read as above, but with no offset to skip; a null stream or
                        // an IOException here leaves the entry without a result.
                        val stream = resolver.openInputStream(m.uri) ?: continue
                        stream.use {
                            val o = BitmapFactory.Options().apply {
                                inJustDecodeBounds = true
                            }
                            BitmapFactory.decodeStream(it, null, o)

                            val isRotated = when (m.rotation) {
                                0, 180 -> false
                                90, 270 -> true
                                else -> null
                            }
                            if (isRotated != null) {
                                imported.add(EditActivity.MediaImportResult.ImageInfoResult(o.outWidth, o.outHeight, isRotated, o.outMimeType, m))
                            } else {
                                imported.add(EditActivity.MediaImportResult.Failed)
                            }
                        }
                    } catch (_: IOException) {}
                }
                MediaType.VIDEO -> {
                    val info = probeMedia(contextProvider, m.uri)
                    when(info) {
                        is MediaFile -> {
                            val vi = info.videoInfo
                            // A probe with no video info, or with info not marked valid, is
                            // reported as NoVideoTrack.
                            if (vi == null || !vi.isValid) {
                                imported.add(EditActivity.MediaImportResult.NoVideoTrack)
                                continue
                            }

                            // With whole-number milliseconds the division truncates, so 14999 ms
                            // gives 14 and is TooShort, while 15000 ms gives 15 and passes.
                            val durationSeconds = info.durationMs/1000
                            if (durationSeconds < 15) {
                                imported.add(EditActivity.MediaImportResult.TooShort)
                                continue
                            }

                            val maxSize = kotlin.math.max(info.width, info.height)
                            val minSize = kotlin.math.min(info.width, info.height)
                            // The check works in either orientation: the short side may not exceed
                            // maxResWithVideo and the long side may not exceed 16/9 of it. With
                            // 1080, (1080*16)/9 = 1920, so 1920x1080 passes while 2560x1440 is
                            // TooLarge.
                            if (maxSize > (AppPreferences.maxResWithVideo * 16) / 9 || minSize > AppPreferences.maxResWithVideo) {
                                imported.add(EditActivity.MediaImportResult.TooLarge)
                                continue
                            }

                            imported.add(EditActivity.MediaImportResult.VideoInfoResult(info, m))

                        }
                        is ProbeFailure -> {
                            // A failed probe still gets a result, recorded as Failed.
                            imported.add(EditActivity.MediaImportResult.Failed)
                        }
                    }
                }
                else -> {}
            }
        }
        return imported
    }
}
