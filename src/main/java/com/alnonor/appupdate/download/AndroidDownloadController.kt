/*
 * Manages APK update downloads through the system DownloadManager, keeping each download's file
 * inside one namespace directory under the app's external downloads folder. enqueue, findOwned and
 * cancel check the ref or source, then work under a shared mutex, and findOwnedLocked reconciles
 * existing system rows before any new request is made. Ownership of a system row is decided by
 * matching a description marker, the source URL when one is given, and the local file path. query
 * maps a row's status, reason and byte counts to a DownloadSnapshot through mapSnapshot.
 */
package com.alnonor.appupdate.download

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import com.alnonor.appupdate.api.DownloadController
import com.alnonor.appupdate.api.DownloadRef
import com.alnonor.appupdate.api.DownloadSnapshot
import com.alnonor.appupdate.api.DownloadStatus
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.UpdateError
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class AndroidDownloadController(
    context: Context,
    allowedHosts: Set<String>,
    private val namespace: String,
) : DownloadController {
    private val app = context.applicationContext
    /**
     * Fails construction with IOException when the system service is not returned, so every later
     * method can use manager without a null check.
     */
    private val manager = app.getSystemService(DownloadManager::class.java) ?: throw IOException("DownloadManager unavailable")
    private val sourcePolicy = DownloadSourcePolicy(allowedHosts)
    private val root: File

    init {
        // Only these three namespace values are accepted, and each gives its own directory and
        // description marker, so downloads from different namespaces never match each other.
        require(namespace in setOf("production", "debug-sandbox", "integration"))
        // Canonicalised so that ownedFile can compare a file's parent with root by equality.
        root = File(
            app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: throw IOException("App external download directory unavailable"),
            "app-update/$namespace",
        ).canonicalFile
    }

    override suspend fun enqueue(target: TrustedTarget): DownloadRef = withContext(Dispatchers.IO) {
        checkSource(target)
        taskMutex.withLock {
            // Returns the reusable download that findOwnedLocked keeps, so enqueueing the same
            // target twice reuses the existing download instead of starting a second one.
            findOwnedLocked(target).firstOrNull()?.let { return@withContext it }
            val file = ownedFile(target.artifactKey)
            if (!root.isDirectory && !root.mkdirs()) throw IOException("Cannot create update download directory")
            // A file at the target path that matched no owned download row is refused instead of
            // being overwritten.
            if (file.exists()) throw IOException("Untracked update file already exists")
            val request = DownloadManager.Request(Uri.parse(target.policy.artifact.url))
                .setDestinationUri(Uri.fromFile(file))
                .setTitle("App update")
                .setDescription(marker(target.artifactKey))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            // The returned ref carries the system id, the key and the canonical path, and
            // validRefFile later checks all three.
            DownloadRef(manager.enqueue(request), target.artifactKey, file.path)
        }
    }

    override suspend fun query(ref: DownloadRef): DownloadSnapshot = withContext(Dispatchers.IO) {
        // An invalid ref yields the Missing snapshot without querying the system.
        val file = validRefFile(ref) ?: return@withContext missing()
        manager.query(DownloadManager.Query().setFilterById(ref.id))?.use { rows ->
            if (!rows.moveToFirst() || !belongs(rows, ref.artifactKey, file, null)) return@withContext missing()
            mapSnapshot(
                int(rows, DownloadManager.COLUMN_STATUS),
                int(rows, DownloadManager.COLUMN_REASON),
                long(rows, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                long(rows, DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                file,
            )
        } ?: missing()
    }

    /**
     * Calling this also removes the owned rows that were not selected, because findOwnedLocked
     * does that cleanup.
     */
    override suspend fun findOwned(target: TrustedTarget): List<DownloadRef> = withContext(Dispatchers.IO) {
        checkSource(target)
        taskMutex.withLock { findOwnedLocked(target) }
    }

    override suspend fun cancel(ref: DownloadRef): Unit = withContext(Dispatchers.IO) {
        val file = validRefFile(ref) ?: return@withContext
        taskMutex.withLock {
            // The row is removed and the file deleted only if the row still carries this key's
            // marker and points at this file, so a reused id that now belongs to another download
            // is left alone.
            manager.query(DownloadManager.Query().setFilterById(ref.id))?.use { rows ->
                if (rows.moveToFirst() && belongs(rows, ref.artifactKey, file, null)) {
                    manager.remove(ref.id)
                    file.delete()
                }
            }
        }
    }

    /**
     * Scans every system row; callers must hold taskMutex. For example, if id 7 is running and id
     * 5 is successful with the file on disk, id 5 is kept and id 7 is removed; if the file were
     * gone, id 5 would not be reusable, so id 7 would be kept and id 5 removed.
     */
    private fun findOwnedLocked(target: TrustedTarget): List<DownloadRef> {
        val file = ownedFile(target.artifactKey)
        val candidates = mutableListOf<Pair<DownloadRef, Int>>()
        manager.query(DownloadManager.Query())?.use { rows ->
            while (rows.moveToNext()) {
                if (belongs(rows, target.artifactKey, file, target.policy.artifact.url)) {
                    candidates += DownloadRef(long(rows, DownloadManager.COLUMN_ID), target.artifactKey, file.path) to
                        int(rows, DownloadManager.COLUMN_STATUS)
                }
            }
        }
        // Keep one reusable download: completed ones first, then the lowest id; the rest are removed.
        val selected = candidates
            .filter { (_, status) ->
                reusableSystemStatus(status, file.isFile)
            }
            .sortedWith(compareBy<Pair<DownloadRef, Int>> { if (it.second == DownloadManager.STATUS_SUCCESSFUL) 0 else 1 }
                .thenBy { it.first.id })
            .firstOrNull()
            ?.first
        candidates.forEach { (ref, _) ->
            if (ref != selected) manager.remove(ref.id)
        }
        // If owned rows existed but none was reusable, the leftover file is deleted so that
        // enqueue does not hit the untracked-file check.
        if (selected == null && candidates.isNotEmpty()) file.delete()
        return listOfNotNull(selected)
    }

    private fun checkSource(target: TrustedTarget) {
        val source = sourcePolicy.validate(target.policy.artifact.url)
        // Rejection becomes an exception, so enqueue and findOwned never touch the system or the
        // lock for a rejected URL.
        if (source is SourceCheck.Rejected) throw UntrustedDownloadSourceException(source.error)
    }

    private fun ownedFile(key: String): File {
        // The key must be exactly 64 hex characters, which keeps the file name free of path
        // separators.
        require(key.matches(Regex("[a-fA-F0-9]{64}")))
        // The canonical file must sit directly in root, otherwise require throws
        // IllegalArgumentException.
        return File(root, "$key.apk").canonicalFile.also { require(it.parentFile == root) }
    }

    /**
     * Returns null for a non-positive id, a malformed key, or a stored path that differs from the
     * path derived from the key.
     */
    private fun validRefFile(ref: DownloadRef): File? {
        return try {
            if (ref.id <= 0) return null
            val file = ownedFile(ref.artifactKey)
            if (file.path != File(ref.ownedPath).canonicalPath) null else file
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * A null url skips the source URL check, as query and cancel do.
     */
    private fun belongs(rows: Cursor, key: String, file: File, url: String?): Boolean {
        if (string(rows, DownloadManager.COLUMN_DESCRIPTION) != marker(key)) return false
        if (url != null && string(rows, DownloadManager.COLUMN_URI) != url) return false
        val localUri = string(rows, DownloadManager.COLUMN_LOCAL_URI)
        // A row with no local URI yet is still treated as owned.
        return localUri == null || Uri.parse(localUri).path == file.path
    }

    // Tag stored in the download description to recognise downloads owned by this namespace and artifact.
    private fun marker(key: String) = "app-update:$namespace:$key"

    internal companion object {
        /**
         * Lives in the companion object, so one lock is shared by every instance in the process,
         * whatever its namespace.
         */
        private val taskMutex = Mutex()

        /**
         * Negative byte counts become 0 and a total of 0 or less becomes null; for example, bytes
         * −1 and total 0 give 0 downloaded with no known total.
         */
        internal fun mapSnapshot(status: Int, reason: Int, bytes: Long, total: Long, file: File?): DownloadSnapshot {
            val downloaded = bytes.coerceAtLeast(0)
            val knownTotal = total.takeIf { it > 0 }
            return when (status) {
                DownloadManager.STATUS_PENDING -> DownloadSnapshot(DownloadStatus.Pending, downloaded, knownTotal)
                DownloadManager.STATUS_RUNNING -> DownloadSnapshot(DownloadStatus.Running, downloaded, knownTotal)
                DownloadManager.STATUS_PAUSED -> DownloadSnapshot(
                    DownloadStatus.Paused,
                    downloaded,
                    knownTotal,
                    error = UpdateError(ErrorCode.DOWNLOAD_INTERRUPTED, "DownloadManager paused: $reason"),
                )
                // A successful row whose file is absent is reported as Missing with FILE_MISSING
                // rather than Successful.
                DownloadManager.STATUS_SUCCESSFUL -> if (file?.isFile == true) DownloadSnapshot(
                    DownloadStatus.Successful,
                    downloaded,
                    knownTotal,
                    file,
                ) else DownloadSnapshot(
                    DownloadStatus.Missing,
                    downloaded,
                    knownTotal,
                    error = UpdateError(ErrorCode.FILE_MISSING),
                )
                DownloadManager.STATUS_FAILED -> DownloadSnapshot(
                    DownloadStatus.Failed,
                    downloaded,
                    knownTotal,
                    error = UpdateError(
                        when (reason) {
                            // Both HTTP reasons map to DOWNLOAD_UNREACHABLE, insufficient space
                            // maps to DISK_FULL, and any other reason maps to
                            // DOWNLOAD_INTERRUPTED.
                            DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
                            DownloadManager.ERROR_HTTP_DATA_ERROR -> ErrorCode.DOWNLOAD_UNREACHABLE
                            DownloadManager.ERROR_INSUFFICIENT_SPACE -> ErrorCode.DISK_FULL
                            else -> ErrorCode.DOWNLOAD_INTERRUPTED
                        },
                        "DownloadManager reason: $reason",
                    ),
                )
                else -> missing()
            }
        }

        /**
         * Also used for unknown status codes, a missing row, and a null cursor.
         */
        private fun missing() = DownloadSnapshot(
            DownloadStatus.Missing,
            0L,
            null,
            error = UpdateError(ErrorCode.DOWNLOAD_MISSING),
        )

        /**
         * Active states are always reusable, a successful state only while its file exists, and a
         * failed or unknown state never is.
         */
        internal fun reusableSystemStatus(status: Int, fileExists: Boolean): Boolean = when (status) {
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PAUSED -> true
            DownloadManager.STATUS_SUCCESSFUL -> fileExists
            else -> false
        }
    }
}
