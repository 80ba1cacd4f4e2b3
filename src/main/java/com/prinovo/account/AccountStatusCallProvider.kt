/*
 * Wraps a Firebase HTTPS callable in a suspend lambda that turns an AccountStatusRequest into an
 * AccountStatusResponse. invoke() looks the callable up and returns a closure. Each call of the
 * closure serialises the request with Moshi, sends it as a JSONObject and suspends until the
 * task's continuation resumes it. On success the response data is turned back into indented JSON,
 * logged line by line and parsed into the typed response. Any other outcome resumes the caller
 * with the task's exception or a generic one.
 */
package com.prinovo.account

import app.core.MoshiProvider
import app.net.logDebug
import app.net.logDebugTag
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

internal object AccountStatusCallProvider : Function0<suspend (IAPBackend.AccountStatusRequest) -> IAPBackend.AccountStatusResponse?> {

    override fun invoke(): suspend (IAPBackend.AccountStatusRequest) -> IAPBackend.AccountStatusResponse? {
        val name = "getAccountStatusAndLicenses"
        // Looked up once per invoke(), then shared by every call of the returned lambda.
        val fun0 = FirebaseFunctions.getInstance().getHttpsCallable(name)
        return { inReq: IAPBackend.AccountStatusRequest ->
            logDebugTag("FFunc") { "FFunc/Calling: $name" }
            val adapterIn = MoshiProvider.moshi().adapter(IAPBackend.AccountStatusRequest::class.java)
            val inData: String = adapterIn.toJson(inReq)
            logDebug(fun0) { "typedCall:$name: IN / $inData" }
            val adapterOut = MoshiProvider.moshi().adapter(IAPBackend.AccountStatusResponse::class.java)
            // The caller stays suspended until then() resumes it, and each path below resumes
            // once; the early returns keep a second resume from throwing IllegalStateException.
            suspendCoroutine<IAPBackend.AccountStatusResponse?> { cont ->
                fun0.call(JSONObject(inData))
                    .continueWith(object: Continuation<HttpsCallableResult, Unit> {
                        override fun then(task: Task<HttpsCallableResult>) {
                            logDebug(fun0) { "typedCall:$name: CONTINUE (${task}) isSuccessful=${task.isSuccessful} isCanceled=${task.isCanceled} isComplete=${task.isComplete} exception=${task.exception?.message ?: "NONE"}" }
                            if (task.isSuccessful) {
                                val response = task.result
                                    ?: return cont.resumeWithException(Exception("Failed processing resposne"))
                                logDebug(fun0) { "typedCall:$name: SUCCESS" }

                                // response.data holds plain maps and lists, so it is written back
                                // to JSON text for the typed adapter; the indent gives one field
                                // per logged line.
                                val data = MoshiProvider.moshi().adapter(Any::class.java).indent("    ").toJson(response.data)
                                logDebug(fun0) { "typedCall:$name: RESPONSE: len=${data.length}" }
                                data.lineSequence().forEachIndexed { lineNo, line ->
                                    logDebug(fun0) { "typedCall:$name: RESPONSE: ${lineNo.toString().padStart(4)}: $line" }
                                }
                                // onFailure and onSuccess are inline, so the returns inside them
                                // leave then() itself.
                                runCatching {
                                    adapterOut.fromJson(data)
                                }.onFailure { err ->
                                    logDebug(fun0) { "typedCall:$name: Parse error! $err" }
                                    return cont.resumeWithException(err)
                                }.onSuccess { result ->
                                    logDebug(fun0) { "typedCall:$name: RESULT: $result" }
                                    if (result != null)
                                        return cont.resume(result)
                                }
                            }
                            logDebug(fun0) { "typedCall:$name: FAIL" }
                            // A failed or cancelled task carries its exception here.
                            task.exception?.also {
                                return cont.resumeWithException(it)
                            }
                            cont.resumeWithException(Exception("Failed processing resposne"))
                        }
                    })
            }

        }
    }

}
