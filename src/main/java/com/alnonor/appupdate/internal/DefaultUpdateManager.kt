/*
 * Coordinates the app self-update workflow: restoring saved state, checking for a new policy,
 * downloading, verifying, and handing an install request to the UI. Public entry points wait for a
 * lazy initialization that restores the persisted state and then runs recovery. The UI observes
 * two StateFlows: one for the workflow state and one for a pending install request. The in-memory
 * copy of the persisted state and the published state are changed under the transaction mutex.
 * Slow work (fetch, download queries, verification, install preparation) runs outside that lock.
 * Afterwards its result is applied only if the generation and artifact key captured at the start
 * still match the current state, so stale results are dropped.
 */
package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.ArtifactVerifier
import com.alnonor.appupdate.api.CachedPolicy
import com.alnonor.appupdate.api.CheckTrigger
import com.alnonor.appupdate.api.DownloadController
import com.alnonor.appupdate.api.DownloadRef
import com.alnonor.appupdate.api.DownloadSnapshot
import com.alnonor.appupdate.api.DownloadStatus
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.FetchResult
import com.alnonor.appupdate.api.InstallController
import com.alnonor.appupdate.api.InstallPreparation
import com.alnonor.appupdate.api.InstallRequest
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.InstalledAppReader
import com.alnonor.appupdate.api.PolicyState
import com.alnonor.appupdate.api.StoredUpdateState
import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.UpdateAction
import com.alnonor.appupdate.api.UpdateClock
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateRepository
import com.alnonor.appupdate.api.UpdateRequest
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.UpdateStateStore
import com.alnonor.appupdate.api.VerificationResult
import com.alnonor.appupdate.api.VerifiedArtifact
import com.alnonor.appupdate.api.WorkflowState
import com.alnonor.appupdate.policy.PolicyValidator
import com.alnonor.appupdate.policy.ValidationResult
import com.alnonor.appupdate.policy.VersionPolicy
import com.alnonor.appupdate.storage.UpdateStorageException
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Implements UpdateManager by coordinating the repository, store, downloader, verifier and
 * installer. All background work is launched in the supplied scope. The allowedHosts set is passed
 * to PolicyValidator with every validation, and the channel is sent in each UpdateRequest.
 */
internal class DefaultUpdateManager(
    private val repository: UpdateRepository,
    private val store: UpdateStateStore,
    private val clock: UpdateClock,
    private val installedAppReader: InstalledAppReader,
    private val downloader: DownloadController,
    private val verifier: ArtifactVerifier,
    private val installer: InstallController,
    private val scope: CoroutineScope,
    allowedHosts: Set<String> = emptySet(),
    private val channel: String = "standalone",
) : UpdateManager {
    /**
     * The allowed hosts are copied into a set of their own before being handed to every policy
     * validation.
     */
    private val hosts = allowedHosts.toSet()
    /**
     * The backing state starts as a default UpdateState until restoreLocalPolicy publishes the
     * restored generation and any read error.
     */
    private val mutableState = MutableStateFlow(UpdateState())
    override val state: StateFlow<UpdateState> = mutableState.asStateFlow()
    /**
     * Holds null when no install hand-off is pending; install() sets a request, and
     * InstallLaunchHandled, InstallLaunchFailed or a policy change clear it.
     */
    private val mutableInstall = MutableStateFlow<InstallRequest?>(null)
    override val installRequest: StateFlow<InstallRequest?> = mutableInstall.asStateFlow()
    /**
     * Guards inFlight, so that concurrent check calls share one running fetch instead of starting
     * several.
     */
    private val flightMutex = Mutex()
    /**
     * Guards stored, pendingInstallOperation and every read-modify-write of mutableState; slow I/O
     * is kept outside it.
     */
    private val transaction = Mutex()
    /**
     * Makes dispatched actions run one at a time, in the order they acquire the lock.
     */
    private val actionMutex = Mutex()
    /**
     * Keeps recoveries from overlapping, whether they start from initialization or from
     * reconcile().
     */
    private val recoveryMutex = Mutex()
    /**
     * The most recent fetch job; a completed job is ignored and replaced on the next check.
     */
    private var inFlight: Deferred<Unit>? = null
    /**
     * The operation that the current install request was created for; used to check that a launch
     * report still belongs to the current generation and artifact.
     */
    private var pendingInstallOperation: Operation? = null
    /**
     * A counter that gives each install request a new id, so that launch reports for older
     * requests are ignored.
     */
    private var installId: Long = 0

    /**
     * In-memory mirror of the persisted state; persist() replaces it only after the store write
     * succeeds.
     */
    private var stored = StoredUpdateState()
    /**
     * Started lazily by the first await from check, reconcile or dispatch; later callers wait on
     * the same job and do not restore again.
     */
    private val initialization: Deferred<Unit> =
        scope.async(start = CoroutineStart.LAZY) { restoreLocalPolicy() }

    override suspend fun check(trigger: CheckTrigger) {
        // Waits until the saved state has been restored, so that the policy is evaluated against
        // real data rather than the defaults.
        initialization.await()
        val installed = currentApp()
        // Joins a fetch that is still running, or starts a new one when the policy asks for it.
        val runningFlight = flightMutex.withLock {
            // While flightMutex is held, a running fetch is joined; a completed or absent one
            // leads to a new decision.
            inFlight?.takeIf { !it.isCompleted } ?: run {
                val shouldFetch = transaction.withLock {
                    // Publishes the cached policy first, so the UI reflects it even when no fetch
                    // follows.
                    publishPolicy(installed, trigger)
                    VersionPolicy.evaluate(
                        installed,
                        stored.cached,
                        stored.reminders,
                        clock.now(),
                        trigger,
                    ).shouldFetch
                }
                // This is a non-local return out of the inline withLock blocks, so check finishes
                // without fetching and both locks are released.
                if (!shouldFetch) return
                // The job is created lazily and stored in inFlight before it is started, so a
                // concurrent caller waiting on flightMutex will find and join it.
                scope.async(start = CoroutineStart.LAZY) { fetchAndApply(installed, trigger) }
                    .also {
                        inFlight = it
                        it.start()
                    }
            }
        }
        // The wait happens after flightMutex is released, so other callers can join the same job
        // while it runs.
        runningFlight.await()
        // After a manual check whose result is an Optional policy, requiresRestart is set on the
        // published state.
        if (trigger == CheckTrigger.Manual) {
            transaction.withLock {
                if (state.value.policyState == PolicyState.Optional) {
                    mutableState.value = state.value.copy(requiresRestart = true)
                }
            }
        }
    }

    override suspend fun reconcile() {
        initialization.await()
        // Reads the installed app again, so recovery can detect an update that was installed since
        // the last recovery.
        recover(currentApp())
    }

    override suspend fun dispatch(action: UpdateAction) {
        initialization.await()
        // The action runs as a job of the manager's scope rather than of the caller, so cancelling
        // the caller only stops the wait for it.
        scope.async {
            actionMutex.withLock {
                // Generation and artifact key are captured before the action runs. Later, fail()
                // compares them and discards an error if the workflow has moved on meanwhile.
                val generation = state.value.generation
                val artifactKey = state.value.target?.artifactKey
                try {
                    executeAction(action)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that it is not reported as an update error.
                    throw error
                } catch (error: UpdateStorageException) {
                    fail(error.error.code, generation, artifactKey)
                } catch (_: IOException) {
                    // Plain I/O errors are mapped by action: Install reports INSTALL_FAILED, and
                    // every other action reports DOWNLOAD_INTERRUPTED.
                    fail(
                        if (action == UpdateAction.Install) {
                            ErrorCode.INSTALL_FAILED
                        } else {
                            ErrorCode.DOWNLOAD_INTERRUPTED
                        },
                        generation,
                        artifactKey,
                    )
                } catch (_: SecurityException) {
                    fail(ErrorCode.SOURCE_UNTRUSTED, generation, artifactKey)
                }
            }
        }.await()
    }

    /**
     * Restores the persisted state, validates the cached policy again, and then runs recovery
     * once.
     */
    private suspend fun restoreLocalPolicy() {
        // If the store cannot be read, a degraded state with STORE_IO is published and the
        // function returns without running recovery, so stored keeps its defaults.
        val local = try { store.read() } catch (_: IOException) {
            mutableState.value = UpdateState(
                error = UpdateError(ErrorCode.STORE_IO),
                storageDegraded = true,
            )
            return
        }
        val installed = currentApp()
        transaction.withLock {
            stored = local
            // The initial error comes from the store's readError; a rejected cached policy
            // overrides it.
            var error = store.readError
            // The cached policy is validated again against the current app and allowed hosts. If
            // accepted, it is replaced by the validated policy. If rejected, it is dropped from
            // memory only and the rejection error is shown.
            local.cached?.let { cached ->
                when (val result = validate(installed, FetchResult.Success(cached.policy, cached.evidence))) {
                    is ValidationResult.Accepted -> stored = stored.copy(
                        cached = cached.copy(policy = result.target.policy)
                    )

                    is ValidationResult.Rejected -> {
                        stored = stored.copy(cached = null)
                        error = result.error
                    }
                }
            }
            // The generation is published before policy evaluation, so later comparisons against
            // it use the restored value.
            mutableState.value = state.value.copy(generation = stored.generation)
            mutableState.value = state.value.copy(error = error, storageDegraded = false)
        }
        recover(installed)
    }

    // Reconciles the stored update state with the installed app, cleans up or picks up
    // leftover downloads, and publishes the resulting state.
    private suspend fun recover(installed: InstalledApp) {
        // Within recovery, the stored state is reconciled under the transaction lock; the
        // downloader and verifier are then used outside it, and every result is applied only if
        // matchesRecovery still holds.
        recoveryMutex.withLock {
            val work = try {
                transaction.withLock {
                    // The download and pending records are captured before reconciling, because
                    // the reconciled snapshot may clear them while cleanup still needs them.
                    val download = stored.download
                    val pending = stored.pendingDownload
                    val reconciled = UpdateRecovery.reconcile(stored, installed)
                    // The reconciled state is written only when it differs, so an unchanged state
                    // causes no store write.
                    if (reconciled.snapshot != stored) {
                        persist(reconciled.snapshot)
                    }
                    // The current error and recoveryComplete flag are passed on, so republishing
                    // the policy does not erase an error that was already shown.
                    publishPolicy(installed, CheckTrigger.Automatic, state.value.error, state.value.recoveryComplete)
                    // A snapshot of everything recovery needs, so the remaining steps can run
                    // outside the lock.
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
                // If the reconciled state cannot be persisted, recovery ends at once in
                // RecoverableError with the storage error.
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
                    // Only an earlier CLEANUP_IO error is kept; any other error no longer applies
                    // once the update is installed.
                    var cleanupError = state.value.error?.takeIf { it.code == ErrorCode.CLEANUP_IO }
                    // Leftover downloads are no longer needed once the update is installed.
                    try {
                        work.reference?.let { downloader.cancel(it) }
                        // Downloads still owned for the pending target are cancelled too, except
                        // the recorded one, which was already cancelled above.
                        work.pending?.let { pending ->
                            downloader.findOwned(pending)
                                .filterNot { owned ->
                                    val reference = work.reference
                                    reference != null && owned.id == reference.id
                                }
                                .forEach { downloader.cancel(it) }
                        }
                    } catch (_: IOException) {
                        // A failure to cancel leaves the state Updated but reports CLEANUP_IO.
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
                // With no published target there is nothing to resume, so recovery is only marked
                // complete.
                if (target == null) {
                    transaction.withLock {
                        mutableState.value = state.value.copy(recoveryComplete = true)
                    }
                    return
                }

                // A verified artifact for the same artifact key is verified again from its owned
                // path, and no download is queried.
                work.verified?.takeIf { it.artifactKey == target.artifactKey }?.let { artifact ->
                    finishRecoveredVerification(work, target, File(artifact.ownedPath), installed)
                    return
                }

                // A recorded download for a different artifact key is ignored. Example: the
                // recorded key is "a1" and the target key is "b2", so reference becomes null and
                // the fallback search runs.
                var reference = work.reference?.takeIf { it.artifactKey == target.artifactKey }
                var snapshot = reference?.let { downloader.query(it) }
                // Fall back to a download owned for the target when the recorded one is gone.
                if (reference == null || snapshot?.status == DownloadStatus.Missing) {
                    reference = downloader.findOwned(target).firstOrNull()
                    snapshot = reference?.let { downloader.query(it) }
                }

                transaction.withLock {
                    // The found reference is persisted and the pending marker cleared, but only
                    // while the recovered generation and artifact are still current and something
                    // actually changed.
                    if (matchesRecovery(work, target) &&
                        (reference != stored.download || stored.pendingDownload != null)
                    ) {
                        persist(stored.copy(pendingDownload = null, download = reference))
                    }
                }

                if (reference == null) {
                    // When nothing is found, the download is reported as missing only if a
                    // download, a pending download or a verified artifact had been recorded;
                    // otherwise the state is left as it was.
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

                // A reference that could not be queried is treated as a Missing snapshot with zero
                // bytes.
                val current = snapshot ?: DownloadSnapshot(DownloadStatus.Missing, 0L, null)
                transaction.withLock {
                    if (matchesRecovery(work, target)) {
                        // The reducer turns the snapshot into progress or a workflow state, in the
                        // same way as for a live download.
                        mutableState.value = UpdateReducer.reduce(
                            state.value,
                            UpdateEvent.DownloadChanged(work.generation, target.artifactKey, current),
                        ).copy(recoveryComplete = true)
                    }
                }
                if (current.status == DownloadStatus.Successful) {
                    // Only a successful download is verified; other statuses stay as the reducer
                    // set them.
                    finishRecoveredVerification(work, target, current.file, installed)
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: UpdateStorageException) {
                // Each failure marks recovery complete, so that the UI does not wait for it
                // indefinitely.
                recoveryFailed(exception.error)
            } catch (_: IOException) {
                recoveryFailed(UpdateError(ErrorCode.DOWNLOAD_INTERRUPTED))
            } catch (_: SecurityException) {
                recoveryFailed(UpdateError(ErrorCode.SOURCE_UNTRUSTED))
            }
        }
    }

    /**
     * Verifies a recovered file outside the lock and then records the result, unless the workflow
     * has moved on meanwhile.
     */
    private suspend fun finishRecoveredVerification(
        work: RecoveryWork,
        target: TrustedTarget,
        file: File?,
        installed: InstalledApp,
    ) {
        // A null file, for example a successful snapshot without a file, counts as FILE_MISSING.
        val verification = file?.let { verifier.verify(it, target, installed) }
            ?: VerificationResult.Invalid(UpdateError(ErrorCode.FILE_MISSING))

        transaction.withLock {
            // The workflow moved on while verifying; drop this result.
            if (!matchesRecovery(work, target)) return@withLock

            // The result is accepted only when the verifier returns Valid for the same artifact
            // key as the target.
            if (verification is VerificationResult.Valid &&
                verification.artifactKey == target.artifactKey
            ) {
                // The absolute path is stored, so a later recovery or install can find the file
                // again.
                persist(
                    stored.copy(
                        verified = VerifiedArtifact(
                            artifactKey = verification.artifactKey,
                            ownedPath = verification.file.absolutePath,
                        ),
                    ),
                )
                mutableState.value = state.value.copy(
                    workflowState = WorkflowState.ReadyToInstall,
                    error = null,
                    recoveryComplete = true,
                )
            } else {
                // The verified record is cleared on any failure. A Valid result for another
                // artifact has no error of its own, so ARTIFACT_OBSOLETE is shown.
                persist(stored.copy(verified = null))
                mutableState.value = state.value.copy(
                    workflowState = WorkflowState.RecoverableError,
                    error = (verification as? VerificationResult.Invalid)?.error
                        ?: UpdateError(ErrorCode.ARTIFACT_OBSOLETE),
                    recoveryComplete = true,
                )
            }
        }
    }

    /**
     * True while the published generation and target artifact key still equal those that recovery
     * started with.
     */
    private fun matchesRecovery(work: RecoveryWork, target: TrustedTarget): Boolean =
        state.value.generation == work.generation &&
            state.value.target?.artifactKey == target.artifactKey

    /**
     * Ends recovery in RecoverableError with the given error and marks it complete.
     */
    private suspend fun recoveryFailed(error: UpdateError) = transaction.withLock {
        mutableState.value = state.value.copy(
            workflowState = WorkflowState.RecoverableError,
            error = error,
            recoveryComplete = true,
        )
    }

    // Fetches the update policy, applies it under the transaction lock and
    // cancels the download of a target that the new policy replaced.
    private suspend fun fetchAndApply(
        installed: InstalledApp,
        trigger: CheckTrigger,
    ) {
        transaction.withLock {
            // Checking is shown only when the workflow is Idle, so a check does not replace
            // download or install progress.
            if (state.value.workflowState == WorkflowState.Idle)
                mutableState.value = state.value.copy(workflowState = WorkflowState.Checking)
        }
        // The fetch runs outside the lock. I/O errors become SERVICE_UNAVAILABLE and invalid
        // arguments become INVALID_DATA.
        val fetched = try {
            repository.fetch(request(installed))
        } catch (error: IOException) {
            FetchResult.Failure(UpdateError(ErrorCode.SERVICE_UNAVAILABLE))
        } catch (error: IllegalArgumentException) {
            FetchResult.Failure(UpdateError(ErrorCode.INVALID_DATA))
        }
        // The installed app is read again after the fetch, in case it changed while the request
        // was running.
        val live = currentApp()
        val obsolete = transaction.withLock {
            when (fetched) {
                is FetchResult.Failure -> {
                    publishPolicy(live, trigger, fetched.error)
                    null
                }
                is FetchResult.Success -> applyResponse(live, fetched, trigger)
            }
        }
        // The replaced download is cancelled outside the lock; a failure is only shown as
        // CLEANUP_IO.
        obsolete?.let { reference ->
            val cleanupError = try {
                downloader.cancel(reference)
                null
            } catch (_: IOException) {
                UpdateError(ErrorCode.CLEANUP_IO, "Retired update task cleanup failed")
            }
            if (cleanupError != null) {
                transaction.withLock {
                    mutableState.value = state.value.copy(
                        error = state.value.error ?: cleanupError,
                    )
                }
            }
        }
    }

    /**
     * Must run while the transaction lock is held. Validates and persists a fetched policy and
     * returns the download that a changed target made obsolete, or null.
     */
    private suspend fun applyResponse(
        installed: InstalledApp,
        response: FetchResult.Success,
        trigger: CheckTrigger,
    ): DownloadRef? {
        val validation = validate(installed, response)
        if (validation is ValidationResult.Rejected) {
            // A rejected response leaves the stored state unchanged and only shows the validation
            // error.
            publishPolicy(installed, trigger, validation.error)
            return null
        }
        val candidate = (validation as ValidationResult.Accepted).target
        // The new target is compared with the published target, not the stored cache; a different
        // artifact key counts as a new target.
        val changedTarget = state.value.target?.artifactKey != candidate.artifactKey
        val obsolete = stored.download.takeIf { changedTarget }
        val checkedAt = clock.now()
        // For a new target, all download and verification records are dropped and the generation
        // goes up by one, for example 3 to 4. This makes in-flight operations for the old target
        // stop matching.
        val next = stored.copy(
            cached = CachedPolicy(
                policy = candidate.policy,
                evidence = response.evidence.copy(receivedAt = checkedAt),
            ),
            pendingDownload = if (changedTarget) null else stored.pendingDownload,
            download = if (changedTarget) null else stored.download,
            verified = if (changedTarget) null else stored.verified,
            generation = if (changedTarget) stored.generation + 1 else stored.generation,
        )
        // If the write fails, stored is not replaced, so the old policy stays in force and the
        // error is shown.
        try {
            persist(next)
        } catch (error: UpdateStorageException) {
            publishPolicy(installed, trigger, error.error)
            return null
        } catch (_: IOException) {
            publishPolicy(installed, trigger, UpdateError(ErrorCode.STORE_IO))
            return null
        }
        try {
            // Publishing with a null error clears a previous error once the response is accepted.
            publishPolicy(installed, trigger, null)
        } catch (error: UpdateStorageException) {
            publishPolicy(installed, trigger, error.error)
            return null
        } catch (_: IOException) {
            publishPolicy(installed, trigger, UpdateError(ErrorCode.STORE_IO))
            return null
        }
        // Non-null only when the target changed and a download had been recorded.
        return obsolete
    }

    /**
     * Must run while the transaction lock is held. Evaluates the cached policy for the installed
     * app, validates it again, and feeds the decision through the reducer.
     */
    private fun publishPolicy(
        installed: InstalledApp,
        trigger: CheckTrigger,
        error: UpdateError? = null,
        recoveryComplete: Boolean = state.value.recoveryComplete,
    ) {
        val decision = VersionPolicy.evaluate(
            installed = installed,
            cached = stored.cached,
            reminders = stored.reminders,
            now = clock.now(),
            trigger = trigger,
        )
        // A cached target is offered only when the decision is Optional or Required; otherwise the
        // reducer gets a null target.
        val cached = stored.cached?.takeIf {
            decision.policyState == PolicyState.Optional || decision.policyState == PolicyState.Required
        }
        // A cached policy that no longer validates yields a null target instead of an error.
        val target = cached?.let {
            (validate(installed, FetchResult.Success(it.policy, it.evidence)) as? ValidationResult.Accepted)?.target
        }
        val next = UpdateReducer.reduce(
            state.value,
            UpdateEvent.PolicyResolved(
                target,
                decision,
                stored.generation,
                error,
            ),
        )
        // A new generation or a different artifact invalidates any pending install hand-off.
        if (next.generation != state.value.generation || next.target?.artifactKey != state.value.target?.artifactKey) {
            pendingInstallOperation = null
            mutableInstall.value = null
        }
        // recoveryComplete defaults to the current value, so only recovery and initialization
        // change it through this path.
        mutableState.value = next.copy(recoveryComplete = recoveryComplete)
    }

    private suspend fun executeAction(action: UpdateAction) {
        when (action) {
            UpdateAction.Download -> download()
            UpdateAction.CancelDownload -> cancelDownload()
            UpdateAction.Install -> install()
            UpdateAction.Retry -> {
                // Retry does nothing unless the current capabilities allow it.
                if (state.value.capabilities.canRetry) {
                    // The verified check and the state change use separate lock sections, so the
                    // state can change between them.
                    val hasVerified = transaction.withLock { stored.verified != null }
                    // A verified artifact makes Retry go straight back to ReadyToInstall without
                    // downloading again.
                    if (hasVerified) {
                        transaction.withLock {
                            mutableState.value = state.value.copy(workflowState = WorkflowState.ReadyToInstall)
                        }
                    } else {
                        download()
                    }
                }
            }
            is UpdateAction.InstallLaunchHandled -> transaction.withLock {
                val pending = pendingInstallOperation
                // A launch report is applied only for the current request id and while the pending
                // operation still matches; older reports are ignored.
                if (mutableInstall.value?.id == action.requestId &&
                    pending != null &&
                    matches(pending)
                ) {
                    // The reducer records that the install was requested, and then the hand-off is
                    // cleared.
                    mutableState.value = UpdateReducer.reduce(state.value, UpdateEvent.InstallRequested(
                        pending.generation,
                        pending.target.artifactKey,
                    ))
                    mutableInstall.value = null
                    pendingInstallOperation = null
                }
            }
            is UpdateAction.InstallLaunchFailed -> transaction.withLock {
                val pending = pendingInstallOperation
                if (mutableInstall.value?.id == action.requestId &&
                    pending != null &&
                    matches(pending)
                ) {
                    mutableInstall.value = null
                    pendingInstallOperation = null
                    mutableState.value = state.value.copy(
                        workflowState = WorkflowState.RecoverableError,
                        error = action.error,
                    )
                }
            }
            UpdateAction.Hide, UpdateAction.RemindLater -> transaction.withLock {
                // Only RemindLater on an Optional policy records a reminder, keyed by the latest
                // version code and stamped with the current time.
                if (action == UpdateAction.RemindLater && state.value.policyState == PolicyState.Optional) {
                    state.value.target?.policy?.latestVersion?.versionCode?.let { version ->
                        persist(stored.copy(reminders = stored.reminders + (version to clock.now())))
                    }
                }
                // Hide and RemindLater both go through the reducer; Hide changes only the
                // published state.
                mutableState.value = UpdateReducer.reduce(state.value, UpdateEvent.UserAction(action))
            }
        }
    }

    /**
     * Starts or resumes the download for the current target, records it, and verifies the file if
     * the download has already finished.
     */
    private suspend fun download() {
        val operation =
            transaction.withLock {
                val current = state.value
                val currentTarget = current.target
                // The return exits download() when the capabilities forbid downloading or there is
                // no target.
                if (!current.capabilities.canDownload || currentTarget == null) return
                // The pending target is persisted before the download is enqueued, so recovery can
                // find a download left behind if the process stops here.
                persist(stored.copy(pendingDownload = currentTarget, verified = null))
                mutableState.value = current.copy(workflowState = WorkflowState.Downloading, error = null)
                Operation(currentTarget, current.generation)
            }
        val target = operation.target
        // An existing download owned for the target is reused before a new one is enqueued.
        var ref = downloader.findOwned(target).firstOrNull()
        if (ref == null) {
            ref = downloader.enqueue(target)
        }
        // Whether the operation was still current when the download was recorded.
        val owned =
            try {
                transaction.withLock {
                    // If the generation or artifact changed meanwhile, the reference is not
                    // recorded and the download is cancelled below.
                    if (!matches(operation)) {
                        false
                    } else {
                        persist(stored.copy(pendingDownload = null, download = ref))
                        true
                    }
                }
            } catch (error: IOException) {
                // When recording fails with an IOException, the download is cancelled so it is not
                // left running without a record.
                downloader.cancel(ref)
                throw error
            }
        if (!owned) {
            downloader.cancel(ref)
            return
        }
        // The download is queried once; one that is still running is shown through the reducer and
        // is not polled here.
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
        // Verification runs only when the download has already finished successfully.
        if (snapshot.status == DownloadStatus.Successful) verifyDownload(operation, snapshot.file)
    }

    /**
     * Verifies a downloaded file and records the result if the operation is still current.
     */
    private suspend fun verifyDownload(operation: Operation, file: File?) {
        val result =
            if (file == null) {
                // A successful download without a file counts as FILE_MISSING.
                VerificationResult.Invalid(UpdateError(ErrorCode.FILE_MISSING))
            } else {
                verifier.verify(file, operation.target, currentApp())
            }
        transaction.withLock {
            // A result for an operation that is no longer current is discarded, and nothing is
            // persisted.
            if (!matches(operation)) return
            // Only a valid result for the same artifact key is persisted; the reducer receives the
            // result in every case.
            if (result is VerificationResult.Valid && result.artifactKey == operation.target.artifactKey) {
                persist(
                    stored.copy(
                        verified =
                            VerifiedArtifact(
                                artifactKey = result.artifactKey,
                                ownedPath = result.file.absolutePath,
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

    // The cancel call runs outside the lock; the stored download is cleared only if it is still the one that was cancelled.
    private suspend fun cancelDownload() { val ref = transaction.withLock { if (!state.value.capabilities.canCancelDownload) return; stored.download }; if (ref != null) downloader.cancel(ref); transaction.withLock { if (stored.download == ref) { persist(stored.copy(download = null, pendingDownload = null, verified = null)); mutableState.value = state.value.copy(workflowState = if (state.value.allowCoreBusiness) WorkflowState.Idle else WorkflowState.DownloadFailed, progress = null, error = if (state.value.allowCoreBusiness) null else UpdateError(ErrorCode.DOWNLOAD_INTERRUPTED)) } } }

    // Verification and preparation run outside the lock; their results are applied only while the operation still matches the current state.
    private suspend fun install() { val (operation, file) = transaction.withLock { val target = state.value.target; val verified = stored.verified; if (!state.value.capabilities.canInstall || mutableInstall.value != null || target == null || verified == null) return; Operation(target, state.value.generation) to File(verified.ownedPath) }; val app = currentApp(); val valid = verifier.verify(file, operation.target, app); if (valid !is VerificationResult.Valid) { transaction.withLock { if (matches(operation)) mutableState.value = state.value.copy(workflowState = WorkflowState.RecoverableError, error = (valid as VerificationResult.Invalid).error) }; return }; val prepared = installer.prepare(file, operation.target, app); transaction.withLock { if (!matches(operation)) return; when (prepared) { is InstallPreparation.Ready -> { installId += 1; pendingInstallOperation = operation; mutableInstall.value = InstallRequest(installId, prepared.intent) }; InstallPreparation.NeedsAuthorization -> mutableState.value = state.value.copy(workflowState = WorkflowState.RecoverableError, error = UpdateError(ErrorCode.INSTALL_AUTH_REQUIRED)); is InstallPreparation.Failed -> mutableState.value = state.value.copy(workflowState = WorkflowState.RecoverableError, error = prepared.error) } } }

    /**
     * True while the published generation and target artifact key still equal those of the
     * operation.
     */
    private fun matches(operation: Operation) = state.value.generation == operation.generation && state.value.target?.artifactKey == operation.target.artifactKey

    /**
     * Reads the installed app on the IO dispatcher. A null result throws IllegalStateException
     * with "Installed app unavailable".
     */
    private suspend fun currentApp() = withContext(Dispatchers.IO) { checkNotNull(installedAppReader.read()) { "Installed app unavailable" } }

    /**
     * Builds the request from the platform name, the installed package and version code, and the
     * configured channel.
     */
    private fun request(installed: InstalledApp) = UpdateRequest("android", installed.packageName, channel, installed.versionCode)

    /**
     * Every validation uses the same request shape and the same allowed hosts, whether for a
     * fetched or a cached policy.
     */
    private fun validate(installed: InstalledApp, result: FetchResult.Success) = PolicyValidator.validate(request(installed), result, hosts)

    /**
     * Converts store failures into UpdateStorageException, with INVALID_DATA for bad arguments and
     * STORE_IO for I/O, and replaces stored only after a successful write.
     */
    private suspend fun persist(next: StoredUpdateState) { try { store.write(next) } catch (e: UpdateStorageException) { throw e } catch (e: IllegalArgumentException) { throw UpdateStorageException(UpdateError(ErrorCode.INVALID_DATA), e) } catch (e: IOException) { throw UpdateStorageException(UpdateError(ErrorCode.STORE_IO), e) }; stored = next }

    // Records a recoverable error, but only if the state still belongs to the
    // same generation and artifact; stale failures are ignored.
    private suspend fun fail(
        error: ErrorCode,
        generation: Long,
        artifactKey: String?,
    ) {
        transaction.withLock {
            // A null artifact key matches only a state that has no target either.
            if (state.value.generation != generation || state.value.target?.artifactKey != artifactKey) {
                return@withLock
            }
            mutableState.value = state.value.copy(
                workflowState = WorkflowState.RecoverableError,
                error = UpdateError(error),
            )
        }
    }

    /**
     * The target and generation captured when an action starts, which matches() compares against
     * the current state later.
     */
    private data class Operation(
        val target: TrustedTarget,
        val generation: Long,
    )

    /**
     * Values copied from the stored state under the lock, so recovery can continue without holding
     * the lock.
     */
    private data class RecoveryWork(
        val target: TrustedTarget?,
        val generation: Long,
        val reference: DownloadRef?,
        val pending: TrustedTarget?,
        val verified: VerifiedArtifact?,
        val installedUpdated: Boolean,
    )
}
