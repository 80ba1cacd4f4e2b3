// Stand-in for Cloud Functions for Firebase (no served package) and the app's back end behind it.
// A call whose work is plain is answered here from its input; every other call, the licence and
// purchase calls among them, fails as it does when the server cannot be reached. The project share
// calls keep their records beside the Storage stand-in's files (FirebaseStorage.rootFolder).
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.storage.FirebaseStorage
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

class HttpsCallableResult(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code) : Exception(message) {
    enum class Code { UNAVAILABLE }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(): Task<HttpsCallableResult> = call(null)

    fun call(data: Any?): Task<HttpsCallableResult> {
        val handler = handlers[name]
            ?: return Tasks.forException(FirebaseFunctionsException("UNAVAILABLE", FirebaseFunctionsException.Code.UNAVAILABLE))
        return Tasks.forResult(HttpsCallableResult(handler(data)))
    }
}

/** Largest project package, in bytes, that a user without membership may download. */
private const val FREE_USER_MAX_DOWNLOAD_SIZE = 50_000_000

private fun registration(packageId: String) = File(FirebaseStorage.rootFolder(), "registered/$packageId.json")

private fun packageFile(uid: String, packageId: String) = File(FirebaseStorage.rootFolder(), "share/u/$uid/p/$packageId/projectfiles.zip")

private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
}

private val handlers: Map<String, (Any?) -> Any?> = mapOf(
    // Takes no input: the answer is the back end's own limit.
    "getProjectPackageFreeUserMaxDownloadSize" to { _ -> FREE_USER_MAX_DOWNLOAD_SIZE },
    // A new id for every package; the upload then goes to share/u/<uid>/p/<id>/ in Storage.
    "createProjectPackageID" to { _ -> mapOf("result" to "success", "packageId" to UUID.randomUUID().toString()) },
    // Keeps the package's meta data under its id.
    "registerAMProjectPackageEdit" to { data ->
        val request = data as JSONObject
        registration(request.getString("packageId")).apply { parentFile?.mkdirs() }
            .writeText(request.getJSONObject("packageInfo").toString())
        mapOf("result" to "success")
    },
    // The registered meta data; the stand-in makes no lite versions.
    "getProjectMetadata" to { data ->
        val file = registration((data as JSONObject).getString("packageId"))
        if (!file.isFile) mapOf("result" to "notFound")
        else mapOf("result" to "success", "liteVersionAvailable" to false, "packageInfo" to plain(JSONObject(file.readText())))
    },
    // A package larger than the free limit needs membership, which the stand-in never grants.
    "requestProjectDownload" to { data ->
        val request = data as JSONObject
        when {
            !packageFile(request.getString("uid"), request.getString("packageId")).isFile -> mapOf("result" to "notFound")
            request.getLong("size") > FREE_USER_MAX_DOWNLOAD_SIZE -> mapOf("result" to "membershipRequired")
            else -> mapOf("result" to "success")
        }
    }
)

class FirebaseFunctions private constructor() {
    var emulatorHost: String? = null
        private set
    var emulatorPort = 0
        private set

    fun useEmulator(host: String, port: Int) {
        emulatorHost = host
        emulatorPort = port
    }

    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instances = mutableMapOf<String, FirebaseFunctions>()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instances.getOrPut(FirebaseApp.DEFAULT_APP_NAME) { FirebaseFunctions() }

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFunctions = instances.getOrPut(app.name) { FirebaseFunctions() }
    }
}
