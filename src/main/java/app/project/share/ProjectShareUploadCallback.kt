/*
 * Carries a shared project package from a finished storage upload to the share link dialog. When
 * the upload succeeds, it turns off further cancelling and asks for a short dynamic link for the
 * owner and project. It then hands all of its arguments to the link listeners. The companion's
 * registerPackage registers the package under the device identifier and then fetches project
 * metadata, while requestMetadataFor goes straight to that fetch. The fetch always ends in one
 * processResponse call, which dismisses the progress dialog and opens the share link dialog
 * whether or not the call succeeded.
 */
package app.project.share

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import app.account.billing.AccountManager
import app.core.MoshiProvider
import app.core.TypedRequestChannel
import app.export.ProjectInfo
import app.net.logDebug
import com.prinovo.account.TypedCallInLog
import com.prinovo.app.motion.activities.projectlist.LinkMetadataRequest as AlightLinkMetadataRequest
import com.prinovo.app.motion.activities.projectlist.LinkMetadataResponse as AlightLinkMetadataResponse
import com.prinovo.app.motion.activities.projectlist.RegisterAMProjectPackageRequest
import com.prinovo.app.motion.activities.projectlist.RegisterAMProjectPackageResponse
import com.prinovo.app.motion.activities.projectlist.SharedProjectPackageInfo
import com.prinovo.app.motion.persist.AppPreferences
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.UploadTask
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import org.json.JSONObject
import com.google.android.gms.tasks.OnSuccessListener
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Success listener for the storage upload. Its constructor values go unchanged to the dynamic link
 * listeners, except pendingCancel, which it only resets.
 */
internal class ProjectShareUploadCallback(
    private val pendingCancel: Ref.ObjectRef<() -> Unit>,
    private val dialog: ProgressDialog,
    private val ownerId: String,
    private val projectId: String,
    private val registerPackage: TypedRequestChannel<RegisterAMProjectPackageRequest, RegisterAMProjectPackageResponse>,
    private val registerPackageReq: SharedProjectPackageInfo,
    private val zipFile: File,
    private val onError: (Throwable) -> Unit,
    private val functions: FirebaseFunctions,
    private val packageSize: Long,
    private val notificationKey: String,
    private val activity: Activity,
    private val projects: List<ProjectInfo>,
    private val shareContext: ProjectShareContext
) : OnSuccessListener<UploadTask.TaskSnapshot?> {
    fun onUploadComplete(snapshot: UploadTask.TaskSnapshot?) {
        // Once the bytes are stored, a cancel request must no longer abort anything. So the shared
        // cancel action becomes a no-op, and the dialog's cancel button is disabled to match.
        pendingCancel.element = NoOpAction
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = false
        // The long link carries owner and project ids; for example, owner "u1" and project "p9"
        // give .../share/u/u1/p/p9.
        val domainUri = "https://share.example/share/u/$ownerId/p/$projectId"
        // Only the failure listener also receives domainUri, the unshortened link, on top of the
        // arguments both listeners share.
        FirebaseDynamicLinks
            .getInstance()
            .createDynamicLink()
            .setLink(Uri.parse(domainUri))
            .setDomainUriPrefix("https://links.example")
            .setAndroidParameters(DynamicLink.AndroidParameters.Builder()
                .build()
            ).setIosParameters(
                DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID")
                    .setAppStoreId("YOUR_APP_STORE_ID")
                    .build()
            ).buildShortDynamicLink(1)
            .addOnSuccessListener(DynamicLinkSuccessListener(
                registerPackage,
                registerPackageReq,
                projectId,
                zipFile,
                onError,
                functions,
                ownerId,
                packageSize,
                notificationKey,
                activity,
                dialog,
                projects,
                shareContext
            ))
            .addOnFailureListener(DynamicLinkFailureListener(
                domainUri,
                registerPackage,
                registerPackageReq,
                projectId,
                zipFile,
                onError,
                functions,
                ownerId,
                packageSize,
                notificationKey,
                activity,
                dialog,
                projects,
                shareContext
            ))

    }

    override fun onSuccess(snapshot: UploadTask.TaskSnapshot?) = onUploadComplete(snapshot)

    companion object {
        // Calls the getProjectMetadata callable and routes every outcome into processResponse, so
        // the caller always reaches the share link dialog. The call is asynchronous, and this
        // method returns as soon as the request is sent.
        private fun fetchProjectMetadata(
            functions: FirebaseFunctions,
            ownerId: String,
            projectId: String,
            packageSize: Long,
            notificationKey: String,
            activity: Activity,
            dialog: ProgressDialog,
            projects: List<ProjectInfo>,
            shareContext: ProjectShareContext,
            deviceIdentifier: String
        ) {
            // endpoint only labels the debug log entries; the callable actually invoked is named
            // on the next line.
            val endpoint = "actionShareProject"
            val call = functions.getHttpsCallable("getProjectMetadata")

            fun processResponse(metadataResult: kotlin.Result<AlightLinkMetadataResponse?>) {
                val maxDownloadSize = AppPreferences.projectPackageFreeUserMaxDownloadSize
                // The size check is off when the preference is zero or negative. With a limit of
                // 100 bytes, a 150-byte package sets it and a 100-byte one does not.
                val packageExceedsFreeMaxDownload =
                    maxDownloadSize > 0 && packageSize > maxDownloadSize

                // A failed or empty metadata result leaves liteVersionAvailable false instead of
                // stopping the share.
                val liteVersionAvailable = metadataResult.getOrNull()?.liteVersionAvailable == true
                // Records deviceIdentifier under notificationKey in packageLinkCache before the
                // dialog appears.
                packageLinkCache[notificationKey] = deviceIdentifier
                FirebaseAnalytics.getInstance(activity).logEvent(
                        "share_projectpkg_upload_complete",
                    Bundle().apply {
                            putLong("uploadSize", packageSize)
                            putInt("projectCount", projects.size)
                            putBoolean("sp", AppPreferences.updateSp)
                        }
                    )
                // Dismissed here on success and failure alike, just before the share link dialog
                // opens.
                dialog.dismiss()
                showShareLinkDialog(
                    projects,
                    activity,
                    shareContext,
                    deviceIdentifier,
                    packageExceedsFreeMaxDownload,
                    liteVersionAvailable,
                    packageSize
                )
            }

            // The mode string is the test-mode preference only for internal users and "normal"
            // otherwise; package registration uses the same rule.
            val request =
                AlightLinkMetadataRequest(
                    ownerId,
                    projectId,
                    "android",
                    573,
                    if (AccountManager.isInternalUser()) AppPreferences.acctTestMode else "normal"
                )
            val moshi = MoshiProvider.moshi()
            val requestString = moshi.adapter(AlightLinkMetadataRequest::class.java).toJson(request)
            logDebug(call, TypedCallInLog(endpoint, requestString))
            val replyAdapter = moshi.adapter(AlightLinkMetadataResponse::class.java)
            // The Moshi JSON text is parsed again into a JSONObject, so the callable receives an
            // object rather than a JSON string.
            call.call(JSONObject(requestString))
                .continueWith(c@{ task ->
                    logDebug(call, TypedCallContinueLog(endpoint, task))
                    if (task.isSuccessful) {
                        // A successful task with no result counts as a failure.
                        val callResult = task.result
                            ?: return@c processResponse(Result.failure(Exception("Failed processing resposne")))

                        logDebug(call, TypedCallSuccessLog(endpoint))
                        // The returned data is turned back into indented JSON so it can be logged
                        // line by line and also parsed by replyAdapter. For example, a map with
                        // two fields gives four lines, each logged with its index.
                        val json = moshi.adapter(Any::class.java).indent("    ").toJson(callResult.data)
                        logDebug(call, TypedCallResponseLengthLog(endpoint, json))
                        json.lineSequence().forEachIndexed { index, line ->
                            logDebug(call, TypedCallResponsePaddedLog(endpoint, index, line))
                        }

                        // A parse exception ends the chain with that error.
                        val response = try {
                            replyAdapter.fromJson(json)
                        } catch (error: Throwable) {
                            logDebug(call, TypedCallParseErrorLog(endpoint, error))
                            return@c processResponse(Result.failure(error))
                        }

                        logDebug(call, TypedCallResultLog(endpoint, response))

                        // A null parse result, such as the JSON literal null, falls through to the
                        // failure path below. There is no task exception there, so it becomes the
                        // generic failure.
                        if (response != null) {
                            return@c processResponse(Result.success(response))
                        }
                    }
                    logDebug(call, TypedCallFailLog(endpoint))
                    val error = task.exception
                    // task.exception is set only for a failed task; otherwise the generic
                    // exception is used.
                    val data: Result<AlightLinkMetadataResponse?> = if (error != null) {
                        Result.failure(error)
                    } else {
                        Result.failure(Exception("Failed processing resposne"))
                    }
                    return@c processResponse(data)
                })
        }

        // Registers the uploaded package under deviceIdentifier by overwriting sharedByUserId in a
        // copy of registerPackageReq. On success it starts the metadata fetch; on failure it
        // passes the error to onError and skips the fetch.
        private fun callRegisterPackage(
            registerPackage: TypedRequestChannel<RegisterAMProjectPackageRequest, RegisterAMProjectPackageResponse>,
            registerPackageReq: SharedProjectPackageInfo,
            projectId: String,
            zipFile: File,
            onError: (Throwable) -> Unit,
            functions: FirebaseFunctions,
            ownerId: String,
            packageSize: Long,
            notificationKey: String,
            activity: Activity,
            dialog: ProgressDialog,
            projects: List<ProjectInfo>,
            shareContext: ProjectShareContext,
            deviceIdentifier: String
        ) {
            registerPackage.dispatch(RegisterAMProjectPackageRequest(registerPackageReq.copy(sharedByUserId = deviceIdentifier), projectId, if (AccountManager.isInternalUser()) AppPreferences.acctTestMode else "normal")) { reply ->
                reply.fold({
                    fetchProjectMetadata(
                        functions,
                        ownerId,
                        projectId,
                        packageSize,
                        notificationKey,
                        activity,
                        dialog,
                        projects,
                        shareContext,
                        deviceIdentifier
                    )
                    // The zip is deleted right after the fetch is sent, not after it finishes,
                    // because fetchProjectMetadata returns before its callback runs. If
                    // registration fails, the file is kept.
                    zipFile.delete()
                }, onError)
            }
        }

        // Entry point that goes straight to the metadata fetch and share dialog, with no
        // registration and no zip deletion.
        fun requestMetadataFor(
            functions: FirebaseFunctions,
            ownerId: String,
            projectId: String,
            packageSize: Long,
            notificationKey: String,
            activity: Activity,
            dialog: ProgressDialog,
            projects: List<ProjectInfo>,
            shareContext: ProjectShareContext,
            deviceIdentifier: String
        ) {
            fetchProjectMetadata(
                functions,
                ownerId,
                projectId,
                packageSize,
                notificationKey,
                activity,
                dialog,
                projects,
                shareContext,
                deviceIdentifier
            )
        }

        // Entry point for the full path: register, then fetch metadata and show the share dialog.
        fun registerPackage(
            registerPackage: TypedRequestChannel<RegisterAMProjectPackageRequest, RegisterAMProjectPackageResponse>,
            registerPackageReq: SharedProjectPackageInfo,
            projectId: String,
            zipFile: File,
            onError: (Throwable) -> Unit,
            functions: FirebaseFunctions,
            ownerId: String,
            packageSize: Long,
            notificationKey: String,
            activity: Activity,
            dialog: ProgressDialog,
            projects: List<ProjectInfo>,
            shareContext: ProjectShareContext,
            deviceIdentifier: String
        ) {
            callRegisterPackage(
                registerPackage,
                registerPackageReq,
                projectId,
                zipFile,
                onError,
                functions,
                ownerId,
                packageSize,
                notificationKey,
                activity,
                dialog,
                projects,
                shareContext,
                deviceIdentifier
            )
        }
    }
}
