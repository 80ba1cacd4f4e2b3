// Stand-in for Cloud Firestore (no served package): one instance per Firebase app, which keeps its
// settings and the emulator address it was pointed at. Documents live in memory in this process, as
// the server's copy would; snapshot listeners hear of every change, on the main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp

class FirebaseFirestore private constructor() {
    var firestoreSettings = FirebaseFirestoreSettings.Builder().build()
    var emulatorHost: String? = null
        private set
    var emulatorPort = 0
        private set

    /** Document path to its fields. */
    internal val documents = mutableMapOf<String, Map<String, Any?>>()
    private val listeners = mutableListOf<Pair<String, () -> Unit>>()

    fun useEmulator(host: String, port: Int) {
        emulatorHost = host
        emulatorPort = port
    }

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun document(documentPath: String) = DocumentReference(this, documentPath)

    /** Tells [path]'s listeners at once and then after every change under [path]. */
    internal fun listen(path: String, notify: () -> Unit): ListenerRegistration {
        val entry = path to notify
        listeners.add(entry)
        var removed = false
        post { if (!removed) notify() }
        return ListenerRegistration {
            removed = true
            listeners.remove(entry)
        }
    }

    internal fun write(path: String, data: Map<String, Any?>?) {
        if (data == null) documents.remove(path) else documents[path] = data
        listeners.filter { (p, _) -> path == p || path.substringBeforeLast('/') == p }.forEach { (_, notify) -> post(notify) }
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instances.getOrPut(FirebaseApp.DEFAULT_APP_NAME) { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore = instances.getOrPut(app.name) { FirebaseFirestore() }
    }
}
