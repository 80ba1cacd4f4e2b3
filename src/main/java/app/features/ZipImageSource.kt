/*
 * Decodes the images inside a zip archive by position. The entry count is read once at
 * construction, while each loadBitmap call reopens the file and scans entries from the start until
 * it reaches the requested one.
 */
package app.features

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class ZipImageSource(private val file: File) {
    /**
     * Counts every entry, directories included; if the archive cannot be read, the count stays 0.
     */
    private val entryCount = try {
        ZipFile(file).use { it.size() }
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }

    fun loadBitmap(index: Int): Bitmap? {
        // A negative index passes this check but never matches, so it also returns null.
        if (index >= entryCount) return null // Skip if index is out of bounds

        try {
            FileInputStream(file).use { fis ->
                ZipInputStream(fis).use { zis ->
                    var entry = zis.nextEntry
                    var entryIndex = 0
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            // Directories are not numbered: for dir/, a.png, b.png, index 1 gives
                            // b.png.
                            if (entryIndex == index) {
                                // Decode the bitmap straight from the current entry
                                val bitmap = BitmapFactory.decodeStream(zis)
                                return bitmap
                            }
                            entryIndex++
                        }
                        entry = zis.nextEntry
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    fun getEntryCount(): Int = entryCount
}
