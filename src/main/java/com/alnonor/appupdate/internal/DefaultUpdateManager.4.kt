package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.ArtifactVerifier
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.StoredUpdateState
import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.VerificationResult
import com.alnonor.appupdate.api.VerifiedArtifact
import com.alnonor.appupdate.api.WorkflowState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultUpdateManager(
    private val verifier: ArtifactVerifier,
) : UpdateManager {

    private val mutableState = MutableStateFlow(UpdateState())
    override val state: StateFlow<UpdateState> = mutableState

    private val transaction = Mutex()
    /**
     * Must be assigned before any recovery finishes, or reading it throws.
     */
    private lateinit var stored: StoredUpdateState

    private suspend fun finishRecoveredVerification(
        work: RecoveryWork,
        target: TrustedTarget,
        file: File?,
        installed: InstalledApp,
    ) {
        // Verification runs before the lock is taken, so a slow verify never holds the mutex. A
        // null file counts as Invalid with FILE_MISSING.
        val verification = file?.let { verifier.verify(it, target, installed) }
            ?: VerificationResult.Invalid(UpdateError(ErrorCode.FILE_MISSING))

        transaction.withLock {
            // The workflow moved on while verifying; drop this result.
            if (!matchesRecovery(work, target)) return@withLock

            // A Valid result whose key differs from the target's key is not accepted. It falls to
            // the else branch, where the error becomes ARTIFACT_OBSOLETE because the result is not
            // Invalid.
            if (verification is VerificationResult.Valid &&
                verification.artifactKey == target.artifactKey
            ) {
                persist(
                    stored.copy(
                        verifiedArtifact = VerifiedArtifact(
                            key = verification.artifactKey,
                            absolutePath = verification.file.absolutePath,
                        ),
                    ),
                )
                mutableState.value = state.value.copy(
                    workflowState = WorkflowState.ReadyToInstall,
                    error = null,
                    completed = true,
                )
            } else {
                // Clears any earlier verified artifact so a failed check leaves no installable
                // record.
                persist(stored.copy(verifiedArtifact = null))
                mutableState.value = state.value.copy(
                    workflowState = WorkflowState.RecoverableError,
                    error = (verification as? VerificationResult.Invalid)?.error
                        ?: UpdateError(ErrorCode.ARTIFACT_OBSOLETE),
                    completed = true,
                )
            }
        }
    }

    /**
     * Both the generation and the target's artifact key must still match. Otherwise a newer
     * workflow's state would be overwritten.
     */
    private fun matchesRecovery(work: RecoveryWork, target: TrustedTarget): Boolean =
        state.value.generation == work.generation &&
            state.value.target?.artifactKey == target.artifactKey

    private suspend fun recoveryFailed(error: UpdateError) = transaction.withLock {
        mutableState.value = state.value.copy(
            workflowState = WorkflowState.RecoverableError,
            error = error,
            completed = true,
        )
    }
}
