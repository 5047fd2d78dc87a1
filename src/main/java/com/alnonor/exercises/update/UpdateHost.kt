package com.alnonor.exercises.update

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.alnonor.appupdate.api.CheckTrigger
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.WorkflowState
import com.alnonor.appupdate.ui.UpdateInstallLauncher
import com.alnonor.appupdate.ui.UpdateUi
import com.alnonor.exercises.BuildConfig
import com.alnonor.exercises.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shows the app's content with the update UI over it. The content gets two callbacks: a manual
 * update check and opening the debug update tools.
 */
@Composable
fun UpdateHost(
    manager: UpdateManager,
    content: @Composable (checkUpdates: () -> Unit, openDebugTools: () -> Unit) -> Unit,
) {
    val state by manager.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var authorizationRequestId by remember { mutableStateOf<Long?>(null) }
    var debugToolsOpen by remember { mutableStateOf(false) }
    val turns = remember { Mutex() }
    val check = { trigger: CheckTrigger -> scope.launch { manager.check(trigger) }; Unit }

    // Once per start: recover the stored state, then the automatic check.
    LaunchedEffect(manager) {
        manager.reconcile()
        manager.check(CheckTrigger.Automatic)
    }
    // The manager learns of download progress and completion only through reconcile. It runs in
    // the host's scope, so the verification it starts goes on when the state leaves Downloading.
    // Reconcile republishes the policy, which prompts again: it takes turns with the user's actions
    // and waits while the update UI is hidden, until a manual check, a new intent or the next start.
    LaunchedEffect(manager, state.workflowState) {
        while (state.workflowState == WorkflowState.Downloading) {
            delay(1_000)
            scope.launch { turns.withLock { if (manager.state.value.automaticPrompt) manager.reconcile() } }.join()
        }
    }

    Box {
        content({ check(CheckTrigger.Manual) }, { debugToolsOpen = true })
        UpdateUi(
            state = state,
            onAction = { action -> scope.launch { turns.withLock { manager.dispatch(action) } } },
            onExit = { (context as? Activity)?.finish() },
            onOpenInstallSettings = { authorizationRequestId = (authorizationRequestId ?: 0L) + 1 },
            onOpenStorageSettings = {
                runCatching { context.startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)) }
            },
            onCheck = { check(CheckTrigger.Manual) },
            logo = painterResource(R.mipmap.ic_launcher_art),
            appName = stringResource(R.string.app_name),
        )
    }
    UpdateInstallLauncher(manager, UpdateRuntime.installer, authorizationRequestId)
    UpdateBindings.VariantUpdateTools(
        manager = manager,
        open = debugToolsOpen,
        onClose = { debugToolsOpen = false },
        showLauncher = BuildConfig.DEBUG,
        onOpen = { debugToolsOpen = true },
    )
}
