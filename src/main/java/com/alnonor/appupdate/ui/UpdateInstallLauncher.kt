/*
 * Connects the update manager's pending install request, and an optional authorization request, to
 * system activities, then reports the outcome back to the manager. Each new install request id
 * launches its intent once and dispatches either a handled or a failed action. A non-null
 * authorization id opens the installer's settings intent instead. When either activity returns,
 * its result is ignored and the manager is asked to reconcile.
 */
package com.alnonor.appupdate.ui

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.InstallController
import com.alnonor.appupdate.api.UpdateAction
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateManager
import kotlinx.coroutines.launch

/**
 * Automatically handles the install confirmation handoff and "Settings" return.
 */
@Composable
fun UpdateInstallLauncher(
    manager: UpdateManager,
    installer: InstallController,
    authorizationRequestId: Long? = null
) {
    val pendingInstallRequest by manager.installRequest.collectAsState()
    val scope = rememberCoroutineScope()

    val installLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        scope.launch {
            manager.reconcile()
        }
    }

    val settingsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        scope.launch {
            manager.reconcile()
        }
    }

    // Keyed on the request id, so recomposing with the same request does not launch it again,
    // while a new id starts a fresh launch.
    LaunchedEffect(pendingInstallRequest?.id) {
        val request = pendingInstallRequest ?: return@LaunchedEffect
        try {
            installLauncher.launch(request.intent)
            // Reached only if launch did not throw, so this marks that the intent was handed off,
            // not that installation succeeded.
            manager.dispatch(UpdateAction.InstallLaunchHandled(request.id))
        } catch (error: ActivityNotFoundException) {
            // Both launch failures map to the same INSTALL_FAILED error, tagged with the request
            // id so the manager can match it.
            manager.dispatch(
                UpdateAction.InstallLaunchFailed(
                    requestId = request.id,
                    error = UpdateError(code = ErrorCode.INSTALL_FAILED)
                )
            )
        } catch (error: SecurityException) {
            manager.dispatch(
                UpdateAction.InstallLaunchFailed(
                    requestId = request.id,
                    error = UpdateError(code = ErrorCode.INSTALL_FAILED)
                )
            )
        }
    }

    LaunchedEffect(authorizationRequestId) {
        if (authorizationRequestId == null) return@LaunchedEffect
        // A null settings intent means nothing is launched and no reconcile happens.
        val intent = installer.settingsIntent() ?: return@LaunchedEffect
        try {
            settingsLauncher.launch(intent)
        } catch (_: ActivityNotFoundException) {
            // With no settings screen to return from, reconcile runs here instead of in the
            // launcher callback.
            manager.reconcile()
        }
    }
}
