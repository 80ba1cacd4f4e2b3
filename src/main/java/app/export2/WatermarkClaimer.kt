/*
 * Sends one watermark-removal claim for a project to the callable cloud function
 * "applyWatermarkRemovalTicket" and reports the result. The request is built once, at
 * construction, from the stored app instance and the project fields. requestClaim posts these as a
 * map and parses the response's "status" field for the listener; status keeps the last outcome.
 */
package app.export2

import app.net.logDebug
import com.prinovo.app.motion.persist.AppPreferences as Persist
import com.google.firebase.functions.FirebaseFunctions
import org.json.JSONObject

class WatermarkClaimer(
    projectId: String,
    projectHash: String?,
    projectDuration: Int,
    projectLastModified: Long
) {
    private val functions: FirebaseFunctions = FirebaseFunctions.getInstance()
    private val request: ApplyWrtRequest = ApplyWrtRequest(Persist.appInstance, projectId, projectLastModified, projectHash, projectDuration)
    /**
     * Null until a response is parsed, and reset to null on failure.
     */
    var status: ClaimStatus? = null

    fun requestClaim(listener: (ClaimStatus?, String?) -> Unit) {
        functions
            .getHttpsCallable("applyWatermarkRemovalTicket")
            .call(
                hashMapOf(
                    "appInstance" to request.appInstance,
                    "projectId" to request.projectId,
                    "projectLastModifiedTime" to request.projectLastModifiedTime,
                    "projectHash" to request.projectHash,
                    "projectDuration" to request.projectDuration
                )
            ).continueWith { task ->
                logDebug { "TESTTEST :: Claim :: apply IN" }
                val dataStr = task.result?.data.toString()
                logDebug { "TESTTEST :: Claim :: dataStr($dataStr)" }
                // The listener is called, with a status and a null message, only when the response
                // text is non-empty.
                if (dataStr.isNotEmpty()) {
                    val jsonObj = JSONObject(dataStr)
                    val statusStr = jsonObj.getString("status")
                    status = ClaimStatus.fromCode(statusStr)
                    listener.invoke(status, null)
                }
                logDebug { "TESTTEST :: Claim :: apply OUT :: response($status)" }
            }
            .addOnFailureListener { f->
                logDebug { "TESTTEST :: Claim :: apply : Fail :: ${f.message}, $f" }
                // This listener is attached to the task returned by continueWith, so it fires when
                // that task fails. The listener then gets a null status and the error message.
                status = null
                listener.invoke(status, f.localizedMessage)
            }
    }
}
