// Stand-in for Cloud Firestore's references, snapshots and listeners (no served package), over the
// in-memory documents of FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

enum class MetadataChanges { EXCLUDE, INCLUDE }

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { UNAVAILABLE, NOT_FOUND, PERMISSION_DENIED }
}

/** Every write is the server's own here, so nothing is pending and nothing comes from a cache. */
class SnapshotMetadata internal constructor() {
    fun hasPendingWrites() = false
    fun isFromCache() = false
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = db.listen(path) { listener.onEvent(snapshot(), null) }

    private fun snapshot() = QuerySnapshot(db.documents.keys.filter { it.substringBeforeLast('/') == path }.sorted()
        .map { DocumentSnapshot(it, db.documents[it]) })
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(path, db.documents[path]))

    fun set(data: Map<String, Any?>): Task<Void?> {
        db.write(path, data.toMap())
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void?> {
        db.write(path, null)
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = addSnapshotListener(MetadataChanges.EXCLUDE, listener)

    /**
     * In this stub, metadataChanges is ignored; in Firestore, INCLUDE also fires on metadata-only
     * changes, but here the metadata never changes.
     */
    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<DocumentSnapshot>) = db.listen(path) {
        listener.onEvent(DocumentSnapshot(path, db.documents[path]), null)
    }
}

class DocumentSnapshot internal constructor(private val path: String, val data: Map<String, Any?>?) {
    val id: String get() = path.substringAfterLast('/')
    val metadata = SnapshotMetadata()

    fun exists() = data != null

    /**
     * In this stub, contains and get treat the field as a single top-level key, whereas Firestore
     * reads a dotted name as a path into nested maps.
     */
    operator fun contains(field: String) = data?.containsKey(field) == true

    fun get(field: String): Any? = data?.get(field)

    /** Fields are matched to [valueType]'s properties by name, as the real mapper does. */
    fun <T> toObject(valueType: Class<T>): T? = data?.let { gson.fromJson(gson.toJsonTree(it), valueType) }

    private companion object {
        val gson = Gson()
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun isEmpty() = documents.isEmpty()
    fun size() = documents.size
}
