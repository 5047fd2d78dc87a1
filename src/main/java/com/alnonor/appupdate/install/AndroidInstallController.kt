/*
 * Prepares a downloaded APK for installation behind an install-permission gate. prepare checks
 * authorization and then confirms the source file is the key-named file directly inside this
 * namespace's external download directory. Under a mutex, it copies the file into private storage,
 * verifies the copy, and renames it to a key-named snapshot. It then wraps the snapshot in a
 * FileProvider content URI inside an ACTION_VIEW intent. Both storage roots are fixed per
 * namespace when the controller is constructed.
 */
package com.alnonor.appupdate.install

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import com.alnonor.appupdate.api.ArtifactVerifier
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.InstallAuthorization
import com.alnonor.appupdate.api.InstallController
import com.alnonor.appupdate.api.InstallPreparation
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.VerificationResult
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidInstallController(
    context: Context,
    private val verifier: ArtifactVerifier,
    private val namespace: String,
    private val authorizationCheck: () -> Boolean,
    private val installerAvailable: (Intent) -> Boolean
) : InstallController {
    private val app = context.applicationContext
    private val lock = Mutex()
    private val snapshotRoot: File
    private val downloadRoot: File

    init {
        // Any namespace other than these three makes construction throw IllegalArgumentException,
        // so a namespace can never escape its own subdirectory.
        require(namespace in setOf("production", "debug-sandbox", "integration"))
        snapshotRoot = app.filesDir.resolve("app-update-install/$namespace").canonicalFile
        // getExternalFilesDir can return null when shared storage is unavailable, and construction
        // then fails with an IOException.
        downloadRoot = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.resolve("app-update/$namespace")?.canonicalFile
            ?: throw IOException("App external download directory unavailable")
    }

    /**
     * Below API 26 there is no per-app install permission, so the default check always passes. The
     * installer check passes when some activity resolves the intent.
     */
    constructor(context: Context, verifier: ArtifactVerifier, namespace: String) : this(
        context,
        verifier,
        namespace,
        { Build.VERSION.SDK_INT < 26 || context.applicationContext.packageManager.canRequestPackageInstalls() },
        { intent -> intent.resolveActivity(context.applicationContext.packageManager) != null }
    )

    /**
     * A failed check maps to Required on API 26 and above, where the user can grant access in
     * settings. Below 26 it maps to Unavailable, though the default check never fails there.
     */
    override fun authorization(): InstallAuthorization = if (authorizationCheck()) InstallAuthorization.Granted else if (Build.VERSION.SDK_INT >= 26) InstallAuthorization.Required else InstallAuthorization.Unavailable

    override fun settingsIntent(): Intent? = if (Build.VERSION.SDK_INT >= 26) {
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
    } else {
        null
    }

    /**
     * The authorization and ownership checks run before the lock. Only the copy, verify and rename
     * steps are serialized across concurrent callers.
     */
    override suspend fun prepare(file: File, target: TrustedTarget, installed: InstalledApp): InstallPreparation = withContext(Dispatchers.IO) {
        if (authorization() != InstallAuthorization.Granted) return@withContext InstallPreparation.NeedsAuthorization
        if (!sourceIsOwned(file, target.artifactKey)) return@withContext InstallPreparation.Failed(UpdateError(ErrorCode.SOURCE_UNTRUSTED))
        lock.withLock {
            copyVerifyAndPrepare(file, target, installed)
        }
    }

    private suspend fun copyVerifyAndPrepare(
        file: File,
        target: TrustedTarget,
        installed: InstalledApp
    ): InstallPreparation {
        if (!snapshotRoot.isDirectory && !snapshotRoot.mkdirs()) return InstallPreparation.Failed(UpdateError(ErrorCode.STORE_IO))
        // The source is copied into private storage first so it cannot change between verification and install.
        val temporary = File.createTempFile("app-update-", ".apk", snapshotRoot)
        // The finally block deletes the temporary file on every exit path. After a successful
        // rename that path no longer exists, so the delete does nothing.
        val snapshot = try {
            try {
                file.inputStream().use { input -> temporary.outputStream().use { output -> input.copyTo(output) } }
            } catch (_: IOException) {
                return InstallPreparation.Failed(UpdateError(ErrorCode.FILE_MISSING))
            }
            when (val verification = verifier.verify(temporary, target, installed)) {
                is VerificationResult.Valid -> {
                    // A valid result for a different key than the one requested is rejected as
                    // obsolete rather than installed.
                    if (verification.artifactKey != target.artifactKey) {
                        return InstallPreparation.Failed(UpdateError(ErrorCode.ARTIFACT_OBSOLETE))
                    }
                    val destination = snapshotRoot.resolve("${target.artifactKey}.apk")
                    // Any older snapshot is removed first because File.renameTo onto an existing
                    // file is platform dependent and may fail.
                    if (destination.exists() && !destination.delete()) return InstallPreparation.Failed(UpdateError(ErrorCode.STORE_IO))
                    if (!temporary.renameTo(destination)) return InstallPreparation.Failed(UpdateError(ErrorCode.STORE_IO))
                    destination
                }
                is VerificationResult.Invalid -> return InstallPreparation.Failed(verification.error)
            }
        } finally {
            temporary.delete()
        }
        val uri = try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority.
            FileProvider.getUriForFile(app, "${app.packageName}.appupdate.files", snapshot)
        } catch (_: IllegalArgumentException) {
            return InstallPreparation.Failed(UpdateError(ErrorCode.INSTALL_FAILED))
        }
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Without an activity able to handle the intent, the snapshot is kept but no Ready intent
        // is returned.
        if (!installerAvailable(intent)) return InstallPreparation.Failed(UpdateError(ErrorCode.INSTALL_FAILED))
        return InstallPreparation.Ready(intent)
    }

    // Only accepts a file named after its hex artifact key that sits directly in this namespace's download directory.
    private fun sourceIsOwned(file: File, key: String): Boolean = try {
        // For a 64-character hex key k, only the path downloadRoot/k.apk passes. Canonical paths
        // resolve symlinks and "..", so a link or relative path pointing elsewhere fails. The
        // parent check rejects anything nested deeper.
        key.matches(Regex("[a-fA-F0-9]{64}")) && file.canonicalPath == downloadRoot.resolve("$key.apk").canonicalPath && file.canonicalFile.parentFile == downloadRoot
    } catch (_: IOException) {
        // Resolving canonical paths can throw IOException, and such a source is treated as not
        // owned.
        false
    }
}
