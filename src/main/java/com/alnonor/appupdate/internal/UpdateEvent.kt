/*
 * Sealed set of inputs that drive the update workflow. Four of the seven events carry a
 * generation, and three of those also carry an artifact key.
 */
package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.DownloadSnapshot
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.UpdateAction
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.VerificationResult
import com.alnonor.appupdate.api.WorkflowState
import com.alnonor.appupdate.policy.PolicyDecision

internal sealed interface UpdateEvent {
    data class InstalledVersionRead(val installed: InstalledApp) : UpdateEvent
    /**
     * Target is nullable independently of the decision, and error defaults to null, so a resolved
     * policy need not report a failure.
     */
    data class PolicyResolved(val target: TrustedTarget?, val decision: PolicyDecision, val generation: Long, val error: UpdateError? = null) : UpdateEvent
    data class DownloadChanged(val generation: Long, val artifactKey: String, val snapshot: DownloadSnapshot) : UpdateEvent
    data class VerificationFinished(val generation: Long, val artifactKey: String, val result: VerificationResult) : UpdateEvent
    data class InstallRequested(val generation: Long, val artifactKey: String) : UpdateEvent
    data class UserAction(val action: UpdateAction) : UpdateEvent
    /**
     * The failure is paired with the workflow state it belongs to.
     */
    data class Failed(val error: UpdateError, val workflow: WorkflowState) : UpdateEvent
}
