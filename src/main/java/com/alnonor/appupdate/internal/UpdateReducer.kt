/*
 * Computes the next UpdateState from the current state and one UpdateEvent, returning copies and
 * never changing the input. reduce sends each event type to a handler. Download, verification and
 * install events are checked by matches against the current generation and target artifact key,
 * and stale ones return the state unchanged. PolicyResolved is the only event that sets the
 * generation and target, so it must come first. Verification results are then taken only while the
 * download has reached Verifying, and Failed is applied whatever its generation.
 */
package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.DownloadProgress
import com.alnonor.appupdate.api.DownloadStatus
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.PolicyState
import com.alnonor.appupdate.api.UpdateAction
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.VerificationResult
import com.alnonor.appupdate.api.WorkflowState

internal object UpdateReducer {
    /**
     * Each branch either returns a copy with some fields replaced or the very same state object,
     * so a caller can detect "no change" by identity.
     */
    fun reduce(state: UpdateState, event: UpdateEvent): UpdateState = when (event) {
        is UpdateEvent.PolicyResolved -> policy(state, event)
        is UpdateEvent.DownloadChanged -> download(state, event)
        is UpdateEvent.VerificationFinished -> verify(state, event)
        is UpdateEvent.InstallRequested ->
            if (
                matches(state, event.generation, event.artifactKey) &&
                state.capabilities.canInstall
            ) {
                // Launch needs a matching generation and artifact key plus canInstall; a refusal
                // leaves the state untouched and sets no error.
                state.copy(
                    workflowState = WorkflowState.InstallLaunched,
                    error = null,
                )
            } else {
                state
            }

        is UpdateEvent.InstalledVersionRead -> {
            val latest = state.target?.policy?.latestVersion
            // For example, with a latest versionCode of 120, an installed 120 or 121 marks the
            // update done, while 119 changes nothing; with no target or policy nothing changes
            // either.
            if (latest != null && event.installed.versionCode >= latest.versionCode) {
                // Dropping the target means later events carrying the old artifact key no longer
                // match.
                state.copy(
                    policyState = PolicyState.NoUpdate,
                    workflowState = WorkflowState.Updated,
                    target = null,
                    progress = null,
                    error = null,
                    automaticPrompt = false,
                )
            } else {
                state
            }
        }

        is UpdateEvent.Failed -> state.copy(
            workflowState = event.workflow,
            error = event.error,
        )
        is UpdateEvent.UserAction -> user(state, event.action)
    }

    private fun policy(
        state: UpdateState,
        event: UpdateEvent.PolicyResolved,
    ): UpdateState {
        // Older generations are ignored, but an equal generation is applied again, so a repeated
        // resolve refreshes the target.
        if (event.generation < state.generation) return state
        // Two null targets count as the same target here.
        val sameTarget = state.target?.artifactKey == event.target?.artifactKey
        return state.copy(
            policyState = event.decision.policyState,
            workflowState = if (sameTarget && state.workflowState != WorkflowState.Checking) {
                state.workflowState
            } else {
                WorkflowState.Idle
            },
            target = event.target,
            progress = if (sameTarget) state.progress else null,
            error = event.error,
            automaticPrompt = event.decision.automaticPrompt,
            recoveryComplete = true,
            generation = event.generation,
        )
    }

    private fun download(
        state: UpdateState,
        event: UpdateEvent.DownloadChanged,
    ): UpdateState {
        if (!matches(state, event.generation, event.artifactKey)) return state
        val snapshot = event.snapshot
        // Missing and Failed both fail the download, Successful moves on to verification, and
        // every other status counts as still downloading.
        val workflow = when (snapshot.status) {
            DownloadStatus.Missing, DownloadStatus.Failed ->
                WorkflowState.DownloadFailed
            DownloadStatus.Successful -> WorkflowState.Verifying
            else -> WorkflowState.Downloading
        }
        // An error from the snapshot wins; otherwise one is built for Missing or Failed, and other
        // statuses clear any earlier error.
        val error = snapshot.error ?: when (snapshot.status) {
            DownloadStatus.Missing -> UpdateError(ErrorCode.DOWNLOAD_MISSING)
            DownloadStatus.Failed -> UpdateError(ErrorCode.DOWNLOAD_INTERRUPTED)
            else -> null
        }
        // A total of zero or below becomes null, so a snapshot reporting 0 total bytes yields
        // DownloadProgress(downloaded, null).
        val total = snapshot.totalBytes?.takeIf { it > 0 }
        return state.copy(
            workflowState = workflow,
            progress = DownloadProgress(snapshot.downloadedBytes, total),
            error = error,
        )
    }

    private fun verify(
        state: UpdateState,
        event: UpdateEvent.VerificationFinished,
    ): UpdateState {
        // Results that arrive after the workflow has left Verifying, for example after a cancel,
        // are dropped.
        if (
            !matches(state, event.generation, event.artifactKey) ||
            state.workflowState != WorkflowState.Verifying
        ) {
            return state
        }
        return when (val result = event.result) {
            is VerificationResult.Valid -> {
                // A valid result for a different artifact key than the event's is turned into an
                // ARTIFACT_OBSOLETE recoverable error.
                if (result.artifactKey == event.artifactKey) {
                    state.copy(
                        workflowState = WorkflowState.ReadyToInstall,
                        error = null,
                    )
                } else {
                    state.copy(
                        workflowState = WorkflowState.RecoverableError,
                        error = UpdateError(ErrorCode.ARTIFACT_OBSOLETE),
                    )
                }
            }
            is VerificationResult.Invalid -> state.copy(
                workflowState = WorkflowState.RecoverableError,
                error = result.error,
            )
        }
    }

    /**
     * Rejected actions keep the workflow and progress as they are and only set INVALID_ACTION;
     * every action not listed here is always rejected.
     */
    private fun user(state: UpdateState, action: UpdateAction): UpdateState = when (action) {
        UpdateAction.Hide, UpdateAction.RemindLater ->
            if (state.capabilities.canHide) {
                state.copy(automaticPrompt = false)
            } else {
                state.copy(error = UpdateError(ErrorCode.INVALID_ACTION))
            }

        UpdateAction.CancelDownload ->
            if (state.capabilities.canCancelDownload) {
                state.copy(
                    workflowState = WorkflowState.Idle,
                    progress = null,
                    error = null,
                )
            } else {
                state.copy(error = UpdateError(ErrorCode.INVALID_ACTION))
            }

        else -> state.copy(error = UpdateError(ErrorCode.INVALID_ACTION))
    }

    /**
     * A null key matches a state with no target.
     */
    private fun matches(
        state: UpdateState,
        generation: Long,
        key: String?,
    ): Boolean = state.generation == generation && state.target?.artifactKey == key
}
