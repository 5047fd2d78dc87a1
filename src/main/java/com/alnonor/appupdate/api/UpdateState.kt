/*
 * Holds one immutable snapshot of the update flow: policy, workflow stage, target, progress, error
 * and flags. It derives from that snapshot whether core business may run and which update actions
 * are offered, so each copy of the state carries its own capabilities.
 */
package com.alnonor.appupdate.api

public data class UpdateState(
    val policyState: PolicyState = PolicyState.Unknown,
    val workflowState: WorkflowState = WorkflowState.Idle,
    val target: TrustedTarget? = null,
    val progress: DownloadProgress? = null,
    val error: UpdateError? = null,
    val automaticPrompt: Boolean = false,
    val recoveryComplete: Boolean = false,
    val generation: Long = 0L,
    val requiresRestart: Boolean = false,
    val storageDegraded: Boolean = false,
) {
    /**
     * Only a Required policy blocks core business; Unknown and Optional both allow it.
     */
    val allowCoreBusiness: Boolean
        get() = policyState != PolicyState.Required

    val capabilities: UpdateCapabilities
        get() {
            val busy = workflowState in setOf(
                WorkflowState.Checking,
                WorkflowState.Verifying,
                WorkflowState.InstallLaunched,
            )
            // Any target-based action needs a target and an Optional or Required policy, so with
            // an Unknown policy nothing is offered even when a target is set.
            val targetAllowsAction = target != null && policyState in setOf(PolicyState.Optional, PolicyState.Required)
            return UpdateCapabilities(
                targetAllowsAction && !busy && workflowState != WorkflowState.Downloading,
                allowCoreBusiness && workflowState == WorkflowState.Downloading,
                allowCoreBusiness,
                targetAllowsAction && workflowState == WorkflowState.ReadyToInstall,
                workflowState in setOf(WorkflowState.DownloadFailed, WorkflowState.RecoverableError),
                workflowState != WorkflowState.Checking,
                true,
            )
        }
}
