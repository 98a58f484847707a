/*
 * Gson-mapped result of an update check for one platform, carrying version, download and integrity
 * details.
 */
package com.welbemex.data.updates

import com.google.gson.annotations.SerializedName

/**
 * Because every field except platform has a default, a no-update result can be built from just
 * platform, channel and current version, as UpdateRepository does for HTTP 204; snake_case JSON
 * keys map through SerializedName.
 */
data class ClientUpdateInfo(
    val platform: String,
    val channel: String? = null,
    @SerializedName("current_version") val currentVersion: String? = null,
    @SerializedName("latest_version") val latestVersion: String? = null,
    @SerializedName("minimum_supported_version") val minimumSupportedVersion: String? = null,
    @SerializedName("update_available") val updateAvailable: Boolean = false,
    val mandatory: Boolean = false,
    @SerializedName("download_url") val downloadUrl: String? = null,
    @SerializedName("file_name") val fileName: String? = null,
    @SerializedName("file_size_bytes") val fileSizeBytes: Long? = null,
    val sha256: String? = null,
    val signature: String? = null,
    @SerializedName("signature_algorithm") val signatureAlgorithm: String? = null,
    @SerializedName("release_notes") val releaseNotes: String? = null,
    @SerializedName("published_at") val publishedAt: String? = null,
)
