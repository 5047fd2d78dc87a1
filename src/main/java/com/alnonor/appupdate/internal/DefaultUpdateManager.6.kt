package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.CheckTrigger
import com.alnonor.appupdate.api.FetchResult
import com.alnonor.appupdate.api.InstallRequest
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.PolicyState
import com.alnonor.appupdate.api.UpdateAction
import com.alnonor.appupdate.api.UpdateClock
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.WorkflowState
import com.alnonor.appupdate.policy.ValidationResult
import com.alnonor.appupdate.policy.VersionPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultUpdateManager internal constructor(
    private val installed: InstalledApp,
    private val fetcher: UpdateFetcher,
    private val installer: InstallHandoff,
    private val repository: UpdateRepository,
    private val clock: UpdateClock,
    private val staleAfterMillis: Long
) : UpdateManager {
    private val transaction = Mutex()
    private val mutableState = MutableStateFlow(UpdateState())
    /**
     * The repository is read once here, and later reads use this in-memory copy.
     */
    private var stored = repository.read()

    override val state: StateFlow<UpdateState> = mutableState
    private val mutableInstall = MutableStateFlow<InstallRequest?>(null)
    override val installRequests: StateFlow<InstallRequest?> = mutableInstall
    private var pendingInstallOperation: Operation? = null

    private fun publishPolicy(
        installed: InstalledApp,
        trigger: CheckTrigger,
        error: UpdateError?,
        recoveryComplete: Boolean,
    ) {
        val decision = VersionPolicy.evaluate(
            installed = installed,
            cachedPolicy = stored.cached,
            remindAfterMillis = stored.reminders,
            nowMillis = clock.now(),
            trigger = trigger,
        )
        // A cached policy becomes a target only while the decision is Optional or Required. Any
        // other decision publishes a null target.
        val cached = stored.cached?.takeIf {
            decision.policyState == PolicyState.Optional || decision.policyState == PolicyState.Required
        }
        // The cached policy is validated again against the installed app on every publish. A
        // rejected result leaves the target null rather than showing a stale artifact.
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
        // The caller's recoveryComplete flag always overrides whatever the reducer produced.
        mutableState.value = next.copy(recoveryComplete = recoveryComplete)
    }

    private suspend fun executeAction(action: UpdateAction) {
        when (action) {
            UpdateAction.Download -> download()
            UpdateAction.CancelDownload -> cancelDownload()
            UpdateAction.Install -> install()
            UpdateAction.Retry -> {
                if (state.value.capabilities.canRetry) {
                    val hasVerified = transaction.withLock { stored.verified != null }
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
                // Only the hand-off still outstanding is acted on. A callback whose request id no
                // longer matches the current request is ignored, so late or repeated callbacks
                // change nothing.
                if (mutableInstall.value?.id == action.requestId &&
                    pending != null &&
                    matches(pending)
                ) {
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
                // The same id check as for a handled launch, so a failure report for a superseded
                // request cannot turn the current state into an error.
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
                // Reminders are recorded only for Optional updates and are keyed by the latest
                // versionCode. Adding the pair replaces an earlier timestamp for the same version.
                if (action == UpdateAction.RemindLater && state.value.policyState == PolicyState.Optional) {
                    state.value.target?.policy?.latestVersion?.versionCode?.let { version ->
                        persist(stored.copy(reminders = stored.reminders + (version to clock.now())))
                    }
                }
                // The reducer runs for Hide, and for RemindLater even when no reminder was stored.
                mutableState.value = UpdateReducer.reduce(state.value, UpdateEvent.UserAction(action))
            }
        }
    }

}
