package app.export

import com.prinovo.app.motion.scene.MediaUriInfo
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/** A scene file queued for a project package, under its project id. */
data class EditFragment(val id: String, val file: File)

/** A media file of a package: what is known of it and its entry name in the package. */
data class PackagedMedia(val info: MediaUriInfo, val fileName: String)

/** "name.ext", then "name-1.ext" ... "name-999.ext"; [extension] may start with its dot or be empty. */
fun candidateFileNames(name: String, extension: String): Sequence<String> {
    val ext = extension.removePrefix(".").let { if (it.isEmpty()) "" else ".$it" }
    return (0 until 1000).asSequence().map { if (it == 0) "$name$ext" else "$name-$it$ext" }
}

/** MD5 of the rest of the stream. */
fun InputStream.hashBytes(): ByteArray = copyToHashing(OutputStream.nullOutputStream()) {}

/** Copies the rest of the stream to [out], telling [progress] the bytes copied so far; gives their MD5. */
fun InputStream.copyToHashing(out: OutputStream, progress: (Long) -> Unit): ByteArray {
    val digest = MessageDigest.getInstance("MD5")
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0L
    while (true) {
        val n = read(buffer)
        if (n < 0) break
        digest.update(buffer, 0, n)
        out.write(buffer, 0, n)
        total += n
        progress(total)
    }
    return digest.digest()
}
