/*
 * Closed set of commands for UpdateManager.dispatch; the two data classes carry an install-launch
 * outcome tied to its requestId.
 */
package com.alnonor.appupdate.api

sealed interface UpdateAction {
    data class InstallLaunchFailed(val requestId: Long, val error: UpdateError) : UpdateAction
    data class InstallLaunchHandled(val requestId: Long) : UpdateAction

    data object Download : UpdateAction
    data object RemindLater : UpdateAction
    data object Hide : UpdateAction
    data object Retry : UpdateAction
    data object Install : UpdateAction
    data object CancelDownload : UpdateAction
}
