/*
 * Data classes for a shared project package: its meta.json, with one entry per contained project,
 * plus request and response pairs for four calls (package id, registering a package, link metadata
 * and download). Every request carries a mode string. Every response carries a result string, and
 * its other fields are nullable. SharedProjectPackageInfo travels inside the register request and
 * comes back in the link metadata response.
 */
package com.prinovo.app.motion.activities.projectlist

import com.google.firebase.Timestamp

/** One project of a shared package, as listed in its meta.json. */
data class SharedProjectInfo(
    val title: String,
    val size: Long,
    val type: String
)

/** The meta.json of a shared project package. */
data class SharedProjectPackageInfo(
    val amVersionCode: Int,
    val amVersionString: String,
    val title: String,
    val platform: String,
    val requiredEffects: List<String>,
    val requiredVersion: Int,
    val mainProjectTitle: String,
    val largeThumbUrl: String?,
    val medThumbUrl: String?,
    val smallThumbUrl: String?,
    val tinyThumbUrl: String?,
    val appPackage: String,
    val sharedByUserId: String?,
    val shareDate: Timestamp?,
    val size: Long,
    val liteSize: Long?,
    val projects: List<SharedProjectInfo>
)

/**
 * Asks for a package id, given a project count and a size.
 */
data class ProjectPackageIDRequest(val count: Int, val size: Long, val mode: String)

/**
 * packageId and the error fields are nullable; which are present depends on result.
 */
data class ProjectPackageIDResponse(
    val result: String,
    val packageId: String? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null
)

/**
 * Sends the whole package meta together with its package id.
 */
data class RegisterAMProjectPackageRequest(val packageInfo: SharedProjectPackageInfo, val packageId: String, val mode: String)

data class RegisterAMProjectPackageResponse(
    val result: String,
    val errorCode: String? = null,
    val errorMessage: String? = null
)

data class LinkMetadataRequest(
    val uid: String,
    val packageId: String,
    val platform: String,
    val amVersionCode: Int,
    val mode: String
)

/**
 * Both payload fields are nullable, so a response may hold result alone.
 */
data class LinkMetadataResponse(
    val result: String,
    val liteVersionAvailable: Boolean? = null,
    val packageInfo: SharedProjectPackageInfo? = null
)

/**
 * Sends the size along with the user and package ids.
 */
data class RequestProjectDownloadRequest(val uid: String, val packageId: String, val size: Long, val mode: String)

data class RequestProjectDownloadResponse(
    val result: String,
    val errorCode: String? = null,
    val errorMessage: String? = null
)
