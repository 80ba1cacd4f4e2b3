// Stand-in for Cloud Storage for Firebase (no served package): a path under the stand-in's folder
// (FirebaseStorage.rootFolder); uploads write the file there, the download URL is its file: URI.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

class StorageReference internal constructor(private val root: File, val path: String) {
    private val file get() = File(root, path)

    fun child(name: String) = StorageReference(root, "$path/$name")

    fun putBytes(bytes: ByteArray) = UploadTask(this) { bytes.inputStream() }

    fun putStream(stream: InputStream) = UploadTask(this) { stream }

    internal fun write(input: InputStream): Long {
        file.parentFile?.mkdirs()
        // The input is left open, as the library leaves a put stream open.
        return file.outputStream().use { input.copyTo(it) }
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
            else Tasks.forException(FileNotFoundException("Object does not exist at location: $path"))
}
