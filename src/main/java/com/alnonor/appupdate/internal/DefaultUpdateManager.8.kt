package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.ArtifactVerifier
import com.alnonor.appupdate.api.Capabilities
import com.alnonor.appupdate.api.DownloadController
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.FetchResult
import com.alnonor.appupdate.api.InstallController
import com.alnonor.appupdate.api.InstallPreparation
import com.alnonor.appupdate.api.InstallRequest
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.InstalledAppReader
import com.alnonor.appupdate.api.StoredUpdateState
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateRequest
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.UpdateStateStore
import com.alnonor.appupdate.api.VerificationResult
import com.alnonor.appupdate.api.WorkflowState
import com.alnonor.appupdate.policy.PolicyValidator
import com.alnonor.appupdate.storage.UpdateStorageException

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultUpdateManager(
    private val store: UpdateStateStore,
    private val installedAppReader: InstalledAppReader,
    private val downloader: DownloadController,
    private val verifier: ArtifactVerifier,
    private val installer: InstallController,
    private val scope: CoroutineScope,
    private val channel: String,
    private val hosts: Set<String>
) : UpdateManager {
    private val mutableState = MutableStateFlow(UpdateState(state = WorkflowState.Idle, capabilities = Capabilities(canCheck = true)))
    /**
     * A non-null request blocks install() from emitting another until this one is cleared.
     */
    private val mutableInstall = MutableStateFlow<InstallRequest?>(null)
    /**
     * Guards stored, mutableState, installId and pendingInstallOperation; it is never held across
     * downloader, verifier or installer calls.
     */
    private val transaction = Mutex()
    /**
     * Mirrors the last successful store write; persist assigns it only after the write returns.
     */
    private var stored = StoredUpdateState()
    /**
     * Incremented before each emitted request, so the first request gets id 1 and later ones never
     * repeat an earlier id.
     */
    private var installId = 0L
    /**
     * The operation behind the most recently emitted install request.
     */
    private var pendingInstallOperation: Operation? = null

    // The cancel call runs outside the lock; the stored download is cleared only if it is still the one that was cancelled.
    private suspend fun cancelDownload() { val ref = transaction.withLock { if (!state.value.capabilities.canCancelDownload) return; stored.download }; if (ref != null) downloader.cancel(ref); transaction.withLock { if (stored.download == ref) { persist(stored.copy(download = null, artifact = null, verified = null)); mutableState.value = state.value.copy(state = if (state.value.allowCoreBusiness) WorkflowState.Idle else WorkflowState.DownloadFailed, progress = null, error = if (state.value.allowCoreBusiness) null else UpdateError(ErrorCode.DOWNLOAD_INTERRUPTED)) } } }

    // Verification and preparation run outside the lock; their results are applied only while the operation still matches the current state.
    private suspend fun install() { val (operation, file) = transaction.withLock { val target = state.value.target; val verified = stored.verified; if (!state.value.capabilities.canInstall || mutableInstall.value != null || target == null || verified == null) return; Operation(target, state.value.generation) to File(verified.ownedPath) }; val app = currentApp(); val valid = verifier.verify(file, operation.target, app); if (valid !is VerificationResult.Valid) { transaction.withLock { if (matches(operation)) mutableState.value = state.value.copy(state = WorkflowState.RecoverableError, error = (valid as VerificationResult.Invalid).error) }; return }; val prepared = installer.prepare(file, operation.target, app); transaction.withLock { if (!matches(operation)) return; when (prepared) { is InstallPreparation.Ready -> { installId += 1; pendingInstallOperation = operation; mutableInstall.value = InstallRequest(installId, prepared.intent) }; InstallPreparation.NeedsAuthorization -> mutableState.value = state.value.copy(state = WorkflowState.RecoverableError, error = UpdateError(ErrorCode.INSTALL_AUTH_REQUIRED)); is InstallPreparation.Failed -> mutableState.value = state.value.copy(state = WorkflowState.RecoverableError, error = prepared.error) } } }

    /**
     * Both generation and artifact key must still equal what the operation started with; if either
     * changed, the late result is dropped.
     */
    private fun matches(operation: Operation) = state.value.generation == operation.generation && state.value.target?.artifactKey == operation.target.artifactKey

    /**
     * The installed-app read runs on the IO dispatcher.
     */
    private suspend fun currentApp() = withContext(Dispatchers.IO) { installedAppReader.read() }

    /**
     * The platform is always "android"; the channel comes from the constructor.
     */
    private fun request(installed: InstalledApp) = UpdateRequest("android", installed.packageName, channel, installed.versionCode)

    private fun validate(installed: InstalledApp, result: FetchResult.Success) = PolicyValidator.validate(request(installed), result, hosts)

    /**
     * If the write throws, stored keeps its previous value. UpdateStorageException passes through
     * unchanged, and the other two types are wrapped with their own error codes.
     */
    private suspend fun persist(next: StoredUpdateState) { try { store.write(next) } catch (e: UpdateStorageException) { throw e } catch (e: IllegalArgumentException) { throw UpdateStorageException(UpdateError(ErrorCode.INVALID_DATA), e) } catch (e: IOException) { throw UpdateStorageException(UpdateError(ErrorCode.STORE_IO), e) }; stored = next }
}
