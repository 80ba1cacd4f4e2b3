/*
 * Handles an account document snapshot by either adopting its licenses or asking the backend to
 * rewrite an invalid document. A valid snapshot stores the creation time, replaces
 * LicenseManager's license list with the unexpired ones, marks the server as their source, saves
 * the cache, and resyncs when cached licenses vanished. An invalid one calls
 * IAPMiddleware.updateAccountDocument, guarded by LicenseManager.launchPending, and records any
 * failure on SyncTask.accountDocumentTask. Both paths end by running LicenseManager's sync steps.
 */
package com.prinovo.account

import app.account.billing.AccountManager
import app.account.billing.toLicenseInfo
import app.net.logDebug
import com.prinovo.account.IAPMiddleware.IapResult
import com.prinovo.account.LicenseManager.SyncStatus
import com.prinovo.account.LicenseManager.SyncTask
import com.prinovo.app.motion.error.AppError
import com.prinovo.app.motion.error.AppErrorException
import com.prinovo.app.motion.persist.AppPreferences
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.accountDocChangedHandler(snapshot: DocumentSnapshot) {
            // Valid only if the document exists and its documentFormatVersion is a Long of at
            // least 1; a missing field, or one stored as another type, reads as 0 and takes the
            // invalid path.
            val hasValidFormat = snapshot.exists() && snapshot.contains("documentFormatVersion") && ((snapshot.get("documentFormatVersion") as? Long) ?: 0L).toInt() >= 1
            if (hasValidFormat) {
                val doc = snapshot.toObject(AccountDoc::class.java)
                logDebug(AccountDocValidLog(doc))
                // A null mapping skips every license update, but the sync steps at the end still
                // run.
                if (doc != null) {
                    // A missing creation timestamp is stored as 0.
                    val timeCreated = (doc.accountCreated)?.toDate()?.time ?: 0L
                    AppPreferences.accountCreated = timeCreated

                    val backendLicenses = doc.licenses
                    // Backend entries that toLicenseInfo cannot convert are dropped.
                    val licenses = backendLicenses.mapNotNull { it.toLicenseInfo() }
                    // Keeps only the licenses whose isLicenseExpired is false.
                    val expiredLicenses = licenses.filterNot { it.isLicenseExpired }
                    val licenseOrderIDs = expiredLicenses.map { it.orderNumber }
                    // Reads the old list, so it must come before the assignment below; true only
                    // when the counts differ and some cached order number is absent from the new
                    // list, e.g. cache {A, B} with server {A} gives true, while cache {A} with
                    // server {A, B} gives false.
                    val hasPurgedLicenses =
                        expiredLicenses.size != LicenseManager.licenses.size && LicenseManager.licenses.any { it.orderNumber !in licenseOrderIDs }
                    LicenseManager.licenses = expiredLicenses
                    LicenseManager.licenseSource = AccountInfoSource.Server
                    LicenseManager.accountId = AccountManager.getUserId() ?: ""
                    LicenseManager.saveLicenseCache()

                    if (hasPurgedLicenses) {
                        // Only a loss of cached licenses triggers a full license sync.
                        LicenseManager.syncLicenses()
                    }
                }
            } else {
                // Only one update request is made for an invalid document
                if (LicenseManager.launchPending) {
                    logDebug { "IAP: accountDocumentChanged: INVALID; but alrady tried to update" }
                } else {
                    logDebug { "IAP: accountDocumentChanged: INVALID; trying to update. Exists=${snapshot.exists()}" }
                    // Set before the request so later invalid snapshots skip it;
                    // accountRefreshHandler clears it again.
                    LicenseManager.launchPending = true
                    // A thrown exception marks the task failed with that throwable and yields
                    // null, which the null branch leaves as is; error results record Failure with
                    // a matching AppErrorException.
                    when (val result =
                        runCatching { IAPMiddleware.updateAccountDocument(1) }
                            .onFailure {
                                SyncTask.accountDocumentTask.state = (
                                    SyncStatus.Failure
                                )
                                SyncTask.accountDocumentTask.errors = listOf(it)
                            }
                            .getOrNull()) {
                        IapResult.ERROR -> {
                            SyncTask.accountDocumentTask.state = SyncStatus.Failure
                            SyncTask.accountDocumentTask.errors = listOf(
                                AppErrorException(
                                    AppError.IAPAccountDocError
                                )
                            )
                        }
                        IapResult.TRANSIENT_ERROR -> {
                            SyncTask.accountDocumentTask.state = SyncStatus.Failure
                            SyncTask.accountDocumentTask.errors = listOf(
                                AppErrorException(
                                    AppError.IAPAccountDocTransientError
                                )
                            )
                        }
                        // UNKNOWN and NOT_SIGNED_IN both map to IAPAccountDocLogicError.
                        IapResult.UNKNOWN -> {
                            SyncTask.accountDocumentTask.state = SyncStatus.Failure
                            SyncTask.accountDocumentTask.errors = listOf(
                                AppErrorException(
                                    AppError.IAPAccountDocLogicError
                                )
                            )
                        }
                        IapResult.THROTTLED -> {
                            SyncTask.accountDocumentTask.state = SyncStatus.Failure
                            SyncTask.accountDocumentTask.errors = listOf(
                                AppErrorException(
                                    AppError.IAPAccountDocThrottled
                                )
                            )
                        }
                        IapResult.NOT_SIGNED_IN -> {
                            SyncTask.accountDocumentTask.state = SyncStatus.Failure
                            SyncTask.accountDocumentTask.errors = listOf(
                                AppErrorException(
                                    AppError.IAPAccountDocLogicError
                                )
                            )
                        }
                        null -> {}
                        // SUCCESS changes no task state here.
                        IapResult.SUCCESS -> {}
                        else -> {}
                    }
                }
            }
            // Runs after either branch, even when the document maps to null or the update failed.
            LicenseManager.runSyncSteps()
        }
