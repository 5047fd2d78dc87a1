/*
 * Workflow stages; UpdateState derives its capabilities by checking which of these values is
 * current.
 */
package com.alnonor.appupdate.api

public enum class WorkflowState {
    Idle,
    Checking,
    Downloading,
    DownloadFailed,
    Verifying,
    ReadyToInstall,
    InstallLaunched,
    RecoverableError,
    Updated,
}
