/*
 * Reads a font's full name from a TrueType or OpenType file by walking the sfnt header and table
 * directory to the 'name' table. readFontName turns every malformed-data or I/O exception into
 * null. readNameFrom reads fields in file order through the big-endian RandomAccessFile helpers,
 * and readUShortAt bounds-checks each field taken from the loaded table bytes.
 */
package app.font

import com.prinovo.ttfparser.MalformedFontFileException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

object FontNameReader {

    fun readFontName(file: File): String? {
        return try {
            RandomAccessFile(file, "r").use { raf ->
                readNameFrom(raf)
            }
        } catch (_: MalformedFontFileException) {
            null
        } catch (_: IOException) {
            null
        }
    }

    private fun readNameFrom(file: RandomAccessFile): String? {
        val version = file.readInt32()
        // sfnt versions: 1.0, 'true' and 'OTTO'
        val isValid = version == 0x00010000 || version == 0x74727565 || version == 0x4f54544f
        if (isValid) {
            // Table count; the three shorts after it are read only to reach the first record.
            val tables = file.readUShort()
            file.readUShort()
            file.readUShort()
            file.readUShort()
            repeat(tables) {
                // Each 16-byte record must be read in full, checksum included, so the next pass
                // starts at the next record.
                val tableTag = file.readInt32()
                file.readInt32()
                val offset = file.readInt32()
                val length = file.readInt32()
                // 'name' table
                if (tableTag == 0x6e616d65) {
                    // Summed as Long so that, say, offset 2147483600 plus length 100 cannot wrap
                    // to a negative Int and pass the check.
                    if (length < 0 || offset < 0 || offset.toLong() + length.toLong() > file.length()) {
                        throw MalformedFontFileException()
                    }
                    val data = ByteArray(length).also {
                        file.seek(offset.toLong())
                        file.readExactly(it)
                    }
                    val names: Int = data.readUShortAt(2)
                    val base: Int = data.readUShortAt(4)
                    for (i in 0 until names) {
                        // Records are 12 bytes long and start at byte 6, so record 2 starts at 30,
                        // with its name ID at 36, its length at 38 and its offset at 40.
                        val offs = i * 12 + 6
                        val platID: Int = data.readUShortAt(offs)
                        val nameID: Int = data.readUShortAt(offs + 6)

                        // Macintosh platform, full font name
                        if (nameID == 4 && platID == 1) {
                            val nameLen = data.readUShortAt(offs + 8)
                            val nameOfs = data.readUShortAt(offs + 10)
                            val name = base + nameOfs
                            // The string sits at the storage base plus the record offset, and must
                            // be non-empty and lie wholly inside the loaded table.
                            if (name >= 0 && name + nameLen <= length && nameLen > 0) {
                                return String(data, name, nameLen)
                            }
                        }
                    }
                    // Only the first 'name' table is searched; if no record matches, the scan ends
                    // here.
                    return null
                }
            }
        }
        return null
    }

    private fun ByteArray.readUShortAt(i: Int): Int {
        // Both bytes must exist, so a 6-byte array allows i up to 4.
        return if ((i + 1) < size) {
            val v0 = get(i).toInt().and(0xFF)
            val v1 = get(i + 1).toInt().and(0xFF)
            v0.shl(8).or(v1)
        } else throw MalformedFontFileException()
    }

    private fun RandomAccessFile.readExactly(data: ByteArray) {
        if (read(data) != data.size) throw IOException()
    }

    private fun RandomAccessFile.readUByte(): Int = read().and(0xFF)

    private fun RandomAccessFile.readInt32(): Int {
        val v0 = readUByte()
        val v1 = readUByte()
        val v2 = readUByte()
        val v3 = readUByte()
        return v0.shl(24).or(v1.shl(16)).or(v2.shl(8)).or(v3)
    }

    private fun RandomAccessFile.readUShort(): Int {
        val v0 = readUByte()
        val v1 = readUByte()
        return v0.shl(8).or(v1)
    }
}
