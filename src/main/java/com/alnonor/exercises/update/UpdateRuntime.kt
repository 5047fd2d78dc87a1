/*
 * Holds the process-wide update manager and wires the update library's parts together. initialize
 * builds the manager once through UpdateBindings, which calls back into createManager; that call
 * also records the install controller that installer returns. allowCoreAction and isCoreAllowedNow
 * gate core features on the manager's state, and readInstalled supplies this package's version
 * code and signer hashes when the manager asks. manager and allowCoreAction throw until initialize
 * or replaceDebugManager has set an instance.
 */
package com.alnonor.exercises.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.alnonor.appupdate.api.ArtifactVerifier
import com.alnonor.appupdate.api.CheckTrigger
import com.alnonor.appupdate.api.DownloadController
import com.alnonor.appupdate.api.InstallController
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.InstalledAppReader
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateRepository
import com.alnonor.appupdate.api.UpdateStateStore
import com.alnonor.appupdate.download.AndroidDownloadController
import com.alnonor.appupdate.install.AndroidInstallController
import com.alnonor.appupdate.internal.DefaultUpdateManager
import com.alnonor.appupdate.policy.SystemUpdateClock
import com.alnonor.appupdate.storage.AtomicUpdateStateStore
import com.alnonor.appupdate.verify.AndroidArtifactVerifier
import com.alnonor.appupdate.verify.PlatformApkIdentityReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.security.MessageDigest

object UpdateRuntime {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope's other work; every
     * manager built here shares this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Volatile so isCoreAllowedNow, which reads without the lock, sees a manager set under
     * initialize.
     */
    @Volatile
    private var instance: UpdateManager? = null

    private var installController: InstallController? = null

    val manager: UpdateManager
        get() = requireNotNull(instance) { "UpdateRuntime not initialized" }

    val installer: InstallController
        get() = requireNotNull(installController)

    @Synchronized
    fun initialize(context: Context): UpdateManager {
        // Repeated calls return the first manager, so contexts passed later are ignored.
        instance?.let { return it }
        val created = UpdateBindings.create(context.applicationContext)
        instance = created
        return created
    }

    @Synchronized
    internal fun replaceDebugManager(replacement: UpdateManager) {
        instance = replacement
    }

    internal fun createManager(
        context: Context,
        repository: UpdateRepository,
        hosts: Set<String>,
        namespace: String,
        downloadOverride: DownloadController? = null,
        verifierOverride: ArtifactVerifier? = null,
        installOverride: InstallController? = null,
        storeOverride: UpdateStateStore? = null
    ): UpdateManager {
        val appContext = context.applicationContext
        // The same verifier instance goes to both the install controller and the manager.
        val artifactVerifier = verifierOverride ?: AndroidArtifactVerifier(PlatformApkIdentityReader(appContext))
        val installController = installOverride
            ?: AndroidInstallController(
                context = appContext,
                verifier = artifactVerifier,
                namespace = namespace
            )
        // Each createManager call replaces the controller that installer returns.
        this.installController = installController
        return DefaultUpdateManager(
            repository = repository,
            store = storeOverride ?: AtomicUpdateStateStore(appContext, namespace),
            clock = SystemUpdateClock(appContext),
            installedAppReader = InstalledAppReader { readInstalled(appContext) },
            downloader = downloadOverride ?: AndroidDownloadController(
                context = appContext,
                allowedHosts = hosts,
                namespace = namespace
            ),
            verifier = artifactVerifier,
            installer = installController,
            scope = scope,
            allowedHosts = hosts
        )
    }

    /**
     * Steps run in order: reconcile, then an automatic check, then a read of the resulting state;
     * before initialization the manager getter throws IllegalArgumentException.
     */
    suspend fun allowCoreAction(): Boolean {
        val manager = manager
        manager.reconcile()
        manager.check(CheckTrigger.Automatic)
        return isCoreAllowedNow()
    }

    /**
     * Returns false when no manager is set or its state value is null; otherwise recoveryComplete
     * and allowCoreBusiness must both be true.
     */
    fun isCoreAllowedNow(): Boolean = instance?.state?.value?.let {
        it.recoveryComplete && it.allowCoreBusiness
    } ?: false

    private fun readInstalled(context: Context): InstalledApp {
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
        )
        // API 28+ reads the current signers from signingInfo, and older APIs read the deprecated
        // signatures array; a missing array becomes empty.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.apkContentsSigners.orEmpty()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures.orEmpty()
        }
        // Each signer becomes a lowercase 64-character SHA-256 hex string, so a byte of -1 formats
        // as "ff"; duplicate hashes collapse in the set.
        val hashes = signatures.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
        // On API 28+, longVersionCode includes the major version bits; older APIs widen the int
        // versionCode.
        return InstalledApp(
            packageName = context.packageName,
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            },
            signerSha256 = hashes
        )
    }
}
