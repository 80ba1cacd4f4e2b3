// Stand-in for Cloud Storage for Firebase (no served package): an upload into the stand-in's folder.
// It is written when made; the listeners then run on the main thread, as the real ones do.
package com.google.firebase.storage

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.io.InputStream

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}

abstract class StorageTask<T> {
    /** A finished task can't be cancelled: false, as the real one answers then. */
    fun cancel() = false

    abstract fun addOnSuccessListener(listener: OnSuccessListener<in T>): StorageTask<T>
    abstract fun addOnFailureListener(listener: OnFailureListener): StorageTask<T>
    abstract fun addOnProgressListener(listener: OnProgressListener<in T>): StorageTask<T>
    abstract fun addOnCompleteListener(listener: OnCompleteListener<T>): StorageTask<T>
}

class UploadTask internal constructor(ref: StorageReference, input: () -> InputStream) : StorageTask<UploadTask.TaskSnapshot>() {
    class TaskSnapshot(val bytesTransferred: Long, val totalByteCount: Long)

    private var snapshot: TaskSnapshot? = null
    private var error: Exception? = null

    init {
        try {
            val size = ref.write(input())
            snapshot = TaskSnapshot(size, size)
        } catch (e: Exception) {
            error = e
        }
    }

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): UploadTask {
        snapshot?.let { s -> mainHandler.post { listener.onSuccess(s) } }
        return this
    }

    override fun addOnFailureListener(listener: OnFailureListener): UploadTask {
        error?.let { e -> mainHandler.post { listener.onFailure(e) } }
        return this
    }

    override fun addOnProgressListener(listener: OnProgressListener<in TaskSnapshot>): UploadTask {
        snapshot?.let { s -> mainHandler.post { listener.onProgress(s) } }
        return this
    }

    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>): UploadTask {
        mainHandler.post { listener.onComplete(Task(snapshot, error)) }
        return this
    }

    private companion object {
        val mainHandler = Handler(Looper.getMainLooper())
    }
}
