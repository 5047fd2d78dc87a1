/*
 * Point-in-time state of a download: status, byte counts, and an optional file and error.
 */
package com.alnonor.appupdate.api

import java.io.File

data class DownloadSnapshot(
    val status: DownloadStatus,
    val downloadedBytes: Long,
    val totalBytes: Long?,
    val file: File? = null,
    val error: UpdateError? = null
)
