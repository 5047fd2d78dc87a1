package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.DownloadRef
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.VerifiedArtifact
import com.alnonor.appupdate.api.WorkflowState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Suppress("TooGenericExceptionCaught")
internal class DefaultUpdateManager : UpdateManager {
    private val mutableState = MutableStateFlow(UpdateState())
    private val transaction = Mutex()

    // Records a recoverable error, but only if the state still belongs to the
    // same generation and artifact; stale failures are ignored.
    private suspend fun fail(
        error: ErrorCode,
        generation: Long,
        artifactKey: String?,
    ) {
        // Mutex is not reentrant, so calling fail while already holding transaction suspends
        // forever. Holding it makes the check and the write atomic.
        transaction.withLock {
            // A null artifactKey matches a state with no target as well as a target whose key is
            // null.
            if (state.value.generation != generation || state.value.target?.artifactKey != artifactKey) {
                return@withLock
            }
            // Generation and target are kept, so a later failure from the same run still matches.
            mutableState.value = state.value.copy(
                workflow = WorkflowState.RecoverableError,
                error = UpdateError(error),
            )
        }
    }

    private data class Operation(
        val target: TrustedTarget,
        val generation: Long,
    )

    private data class RecoveryWork(
        val target: TrustedTarget?,
        val generation: Long,
        val reference: DownloadRef?,
        val pending: TrustedTarget?,
        val verified: VerifiedArtifact?,
        val installedUpdated: Boolean,
    )
}
