package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.ArtifactVerifier
import com.alnonor.appupdate.api.DownloadController
import com.alnonor.appupdate.api.DownloadStatus
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.StoredUpdateState
import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.VerificationResult
import com.alnonor.appupdate.api.VerifiedArtifact
import com.alnonor.appupdate.api.WorkflowState
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultUpdateManager(
    private val options: UpdateOptions,
    private val downloader: DownloadController,
    private val verifier: ArtifactVerifier,
    private val installerFactory: InstallerFactory,
    private val platformRecordStore: PlatformUpdateRecordStore,
    private val retryPolicy: RetryPolicy,
    private val capabilities: AppCapabilities,
    private val initialPlatformState: PlatformUpdateState,
    private val runStartupRecovery: Boolean,
) : UpdateManager {
    private val mutableState = MutableStateFlow(
        UpdateState(capabilities = capabilities),
    )

    override val state: StateFlow<UpdateState> = mutableState

    private val transaction = Mutex()

    private lateinit var stored: StoredUpdateState

    /**
     * Holds the transaction lock only around state and record changes, never across downloader or
     * verifier calls.
     */
    private suspend fun download() {
        val operation =
            transaction.withLock {
                val current = state.value
                val currentTarget = current.target
                // This return leaves download() itself, since withLock is inline, so nothing is
                // persisted or enqueued.
                if (!current.capabilities.canDownload || currentTarget == null) return
                // Clears any earlier verified artifact before a new download starts, so a stale
                // one is not kept next to the new target.
                persist(stored.copy(target = currentTarget, verified = null))
                mutableState.value = current.copy(workflow = WorkflowState.Downloading, error = null)
                Operation(currentTarget, current.generation)
            }
        val target = operation.target
        // Reuses a download already owned for this target instead of enqueueing a duplicate.
        var ref = downloader.findOwned(target).firstOrNull()
        if (ref == null) {
            ref = downloader.enqueue(target)
        }
        // Whether the operation was still current when the download was recorded.
        val owned =
            try {
                transaction.withLock {
                    // The lock was released while enqueueing, so a newer operation may have
                    // replaced this one; the download is then not recorded and is cancelled.
                    if (!matches(operation)) {
                        false
                    } else {
                        persist(stored.copy(target = null, download = ref))
                        true
                    }
                }
            } catch (error: IOException) {
                // Cancels the enqueued download if its reference could not be persisted, then
                // rethrows.
                downloader.cancel(ref)
                throw error
            }
        if (!owned) {
            downloader.cancel(ref)
            return
        }
        val snapshot = downloader.query(ref)
        transaction.withLock {
            mutableState.value =
                UpdateReducer.reduce(
                    state.value,
                    UpdateEvent.DownloadChanged(
                        generation = operation.generation,
                        artifactKey = operation.target.artifactKey,
                        snapshot = snapshot,
                    ),
                )
        }
        // Only a successful download is verified.
        if (snapshot.status == DownloadStatus.Successful) verifyDownload(operation, snapshot.file)
    }

    private suspend fun verifyDownload(operation: Operation, file: File?) {
        val result =
            if (file == null) {
                VerificationResult.Invalid(UpdateError(ErrorCode.FILE_MISSING))
            } else {
                verifier.verify(file, operation.target, currentApp())
            }
        transaction.withLock {
            // Results of a superseded operation are dropped.
            if (!matches(operation)) return
            // Persisted only when the verifier reports the same artifact key as the target; other
            // results still reach the reducer.
            if (result is VerificationResult.Valid && result.artifactKey == operation.target.artifactKey) {
                persist(
                    stored.copy(
                        verified =
                            VerifiedArtifact(
                                artifactKey = result.artifactKey,
                                absolutePath = result.file.absolutePath,
                            ),
                    ),
                )
            }
            mutableState.value =
                UpdateReducer.reduce(
                    state.value,
                    UpdateEvent.VerificationFinished(
                        generation = operation.generation,
                        artifactKey = operation.target.artifactKey,
                        result = result,
                    ),
                )
        }
    }

    private class Operation(
        val target: TrustedTarget,
        val generation: Long,
    )
}
