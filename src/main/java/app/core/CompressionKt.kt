/*
 * Compresses and decompresses whole byte arrays in memory with zlib Deflater and Inflater, copying
 * output through an 8 KB buffer into a growing stream until the codec reports it is finished.
 */
package app.core

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

fun ByteArray.deflate(): ByteArray {
    val compresser = Deflater()
    compresser.setInput(this)
    // finish() marks the input as complete so finished() can become true; without it the loop
    // would never end.
    compresser.finish()

    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (!compresser.finished()) {
        out.write(buf, 0, compresser.deflate(buf))
    }
    compresser.end()
    return out.toByteArray()
}

fun ByteArray.inflate(): ByteArray {
    val decompresser = Inflater()
    decompresser.setInput(this)
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    try {
        while (!decompresser.finished()) {
            val n = decompresser.inflate(buf)
            // A zero-byte step that still wants input or a dictionary means the data is truncated,
            // so fail instead of looping forever.
            if (n == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) throw DataFormatException("Incomplete compressed data")
            out.write(buf, 0, n)
        }
    } finally {
        // end() releases the inflater's native memory even when an exception is thrown.
        decompresser.end()
    }
    return out.toByteArray()
}
