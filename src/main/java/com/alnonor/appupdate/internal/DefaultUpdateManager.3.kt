package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.CheckTrigger
import com.alnonor.appupdate.api.DownloadController
import com.alnonor.appupdate.api.DownloadSnapshot
import com.alnonor.appupdate.api.DownloadStatus
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.StoredUpdateState
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.WorkflowState
import com.alnonor.appupdate.storage.UpdateStorageException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

class DefaultUpdateManager(
    private val downloader: DownloadController,
) : UpdateManager {

    private val mutableState = MutableStateFlow(UpdateState())
    override val state: StateFlow<UpdateState> = mutableState.asStateFlow()
    private val transaction = Mutex()
    private val recoveryMutex = Mutex()

    private var stored: StoredUpdateState = StoredUpdateState()

    // Reconciles the stored update state with the installed app, cleans up or picks up
    // leftover downloads, and publishes the resulting state.
    private suspend fun recover(installed: InstalledApp) {
        recoveryMutex.withLock {
            val work = try {
                // Storage and state are changed only under this lock. Downloader calls below run
                // after it is released, so nothing blocks on download I/O while holding it.
                transaction.withLock {
                    // These are read before reconcile and persist can replace them, so cleanup
                    // still sees the references that were recorded.
                    val download = stored.download
                    val pending = stored.pendingDownload
                    val reconciled = UpdateRecovery.reconcile(stored, installed)
                    if (reconciled.snapshot != stored) {
                        persist(reconciled.snapshot)
                    }
                    // Carries the current error and recoveryComplete flag through, so republishing
                    // the policy does not reset them.
                    publishPolicy(installed, CheckTrigger.Automatic, state.value.error, state.value.recoveryComplete)
                    RecoveryWork(
                        target = state.value.target,
                        generation = stored.generation,
                        reference = download,
                        pending = pending,
                        verified = stored.verified,
                        installedUpdated = reconciled.installedUpdated,
                    )
                }
            } catch (exception: UpdateStorageException) {
                // A storage failure still ends recovery, with recoveryComplete set, so the state
                // is not left waiting on recovery.
                transaction.withLock {
                    publishPolicy(installed, CheckTrigger.Automatic, exception.error)
                    mutableState.value = state.value.copy(
                        workflowState = WorkflowState.RecoverableError,
                        recoveryComplete = true,
                    )
                }
                return
            }

            try {
                if (work.installedUpdated) {
                    // Only an earlier cleanup error is kept. Any other error is cleared once the
                    // update is installed.
                    var cleanupError = state.value.error?.takeIf { it.code == ErrorCode.CLEANUP_IO }
                    // Leftover downloads are no longer needed once the update is installed.
                    try {
                        work.reference?.let { downloader.cancel(it) }
                        work.pending?.let { pending ->
                            downloader.findOwned(pending)
                                .filterNot { owned ->
                                    val reference = work.reference
                                    // Skips the recorded reference, which was already cancelled
                                    // above.
                                    reference != null && owned.id == reference.id
                                }
                                .forEach { downloader.cancel(it) }
                        }
                    } catch (_: IOException) {
                        cleanupError = UpdateError(ErrorCode.CLEANUP_IO)
                    }
                    transaction.withLock {
                        mutableState.value = state.value.copy(
                            workflowState = WorkflowState.Updated,
                            progress = null,
                            error = cleanupError,
                            recoveryComplete = true,
                        )
                    }
                    return
                }

                val target = work.target
                if (target == null) {
                    transaction.withLock {
                        mutableState.value = state.value.copy(recoveryComplete = true)
                    }
                    return
                }

                // An artifact that is already verified for this target goes straight to
                // verification without querying the downloader.
                work.verified?.takeIf { it.artifactKey == target.artifactKey }?.let { artifact ->
                    finishRecoveredVerification(work, target, File(artifact.ownedPath), installed)
                    return
                }

                var reference = work.reference?.takeIf { it.artifactKey == target.artifactKey }
                var snapshot = reference?.let { downloader.query(it) }
                // Fall back to a download owned for the target when the recorded one is gone.
                if (reference == null || snapshot?.status == DownloadStatus.Missing) {
                    reference = downloader.findOwned(target).firstOrNull()
                    snapshot = reference?.let { downloader.query(it) }
                }

                transaction.withLock {
                    // The lock was released during the downloader calls, so recovery writes only
                    // while matchesRecovery still holds for the captured work.
                    if (matchesRecovery(work, target) &&
                        (reference != stored.download || stored.pendingDownload != null)
                    ) {
                        persist(stored.copy(pendingDownload = null, download = reference))
                    }
                }

                if (reference == null) {
                    // A missing download counts as a failure only when one was previously
                    // recorded. With nothing recorded, the workflow state and error stay as they
                    // are.
                    val missing = work.reference != null || work.pending != null || work.verified != null
                    transaction.withLock {
                        if (matchesRecovery(work, target)) {
                            mutableState.value = state.value.copy(
                                workflowState = if (missing) WorkflowState.DownloadFailed else state.value.workflowState,
                                progress = null,
                                error = if (missing) UpdateError(ErrorCode.DOWNLOAD_MISSING) else state.value.error,
                                recoveryComplete = true,
                            )
                        }
                    }
                    return
                }

                // A null snapshot is treated as a missing download with 0 bytes.
                val current = snapshot ?: DownloadSnapshot(DownloadStatus.Missing, 0L, null)
                transaction.withLock {
                    if (matchesRecovery(work, target)) {
                        mutableState.value = UpdateReducer.reduce(
                            state.value,
                            UpdateEvent.DownloadChanged(work.generation, target.artifactKey, current),
                        ).copy(recoveryComplete = true)
                    }
                }
                if (current.status == DownloadStatus.Successful) {
                    finishRecoveredVerification(work, target, current.file, installed)
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: UpdateStorageException) {
                recoveryFailed(exception.error)
            } catch (_: IOException) {
                recoveryFailed(UpdateError(ErrorCode.DOWNLOAD_INTERRUPTED))
            } catch (_: SecurityException) {
                recoveryFailed(UpdateError(ErrorCode.SOURCE_UNTRUSTED))
            }
        }
    }

}
