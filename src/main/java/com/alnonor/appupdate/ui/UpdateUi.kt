/*
 * Draws the default update screen from one UpdateState and sends every user choice back through
 * the callbacks it is given, keeping no state of its own. UpdateUi first waits for recovery to
 * finish. It then picks a layout from policyState: a full-screen blocking panel when the update is
 * required, a dialog when it is optional and auto-prompted, and otherwise an error dialog only if
 * an error is present. The panel and the dialog share UpdateActions, which chooses buttons from
 * capabilities, workflowState and the error code, while errorText maps error codes to a few
 * message groups.
 */
package com.alnonor.appupdate.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alnonor.appupdate.R
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.PolicyState
import com.alnonor.appupdate.api.UpdateAction
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.WorkflowState

import java.util.Locale

/**
 * 极简、无第三方 UI 依赖的默认更新界面，可直接使用。
 */
@Composable
fun UpdateUi(
    state: UpdateState,
    onAction: (UpdateAction) -> Unit,
    onExit: () -> Unit,
    onOpenInstallSettings: () -> Unit,
    onOpenStorageSettings: () -> Unit,
    onCheck: () -> Unit,
    logo: Painter? = null,
    appName: String? = null,
) {
    // Until recovery completes, only a spinner is drawn, and the early return keeps every policy
    // branch off screen. A stale policy or error from before recovery can therefore never show
    // prompts or buttons.
    if (!state.recoveryComplete) {
        Box(
            Modifier
                .fillMaxSize()
                .testTag("update-recovery"),
            contentAlignment = Alignment.TopStart,
        ) { CircularProgressIndicator() }
        return
    }

    // Each policy branch is fully separate. Required takes over the whole screen, Optional may
    // show a dialog, and every other policy state draws nothing unless state.error is set, in
    // which case a dialog offers only a re-check.
    when (state.policyState) {
        PolicyState.Required -> {
            // 强制更新时拦截返回键
            BackHandler {}
            // The Surface paints the background over the full screen, so the app content
            // underneath cannot be seen or used while an update is required.
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("update-required-screen"),
                color = MaterialTheme.colorScheme.background,
            ) {
                // BoxWithConstraints exposes maxHeight so the scrolling column can be made at
                // least one viewport tall. Without heightIn(min = maxHeight), Arrangement.Center
                // would have no spare height to share inside verticalScroll, and the panel would
                // stick to the top. Content taller than the screen still scrolls.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = maxHeight)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp, vertical = 24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // fillMaxWidth followed by widthIn(max = 420.dp) lets the card fill phones
                        // but stop at 420 dp on wide screens. The parent column then centres it
                        // horizontally.
                        RequiredUpdatePanel(
                            state = state,
                            onAction = onAction,
                            onExit = onExit,
                            onOpenInstallSettings = onOpenInstallSettings,
                            onOpenStorageSettings = onOpenStorageSettings,
                            onCheck = onCheck,
                            logo = logo,
                            appName = appName,
                            modifier = Modifier
                                .fillMaxWidth()
                                .widthIn(max = 420.dp),
                        )
                    }
                }
            }
        }

        // The if has no else, so an optional update with automaticPrompt false draws nothing at
        // all. The caller must then offer its own entry point.
        PolicyState.Optional -> if (state.automaticPrompt) {
            // Tapping outside the dialog or pressing back sends Hide, but only when canHide is
            // true. Otherwise the request is ignored and the dialog stays open.
            AlertDialog(
                onDismissRequest = { if (state.capabilities.canHide) onAction(UpdateAction.Hide) },
                confirmButton = {
                    UpdateActions(state, onAction, onExit, onOpenInstallSettings, onOpenStorageSettings, onCheck)
                },
                dismissButton = {
                    if (state.capabilities.canHide) {
                        // The dismiss button sends RemindLater, which is a separate action from
                        // the Hide sent by onDismissRequest. It appears under the same canHide
                        // check.
                        TextButton(onClick = { onAction(UpdateAction.RemindLater) }) { remindLaterLabel() }
                    }
                },
                title = { optionalTitle() },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The details sit in their own scrolling column, so long release notes
                        // scroll inside the dialog body instead of pushing the buttons off screen.
                        UpdateDetails(state)
                    }
                },
            )
        }

        else -> state.error?.let { error ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = onCheck) { errorCheckLabel() }
                },
                title = { errorTitle() },
                text = { Text(errorText(error)) },
            )
        }
    }
}

/**
 * Builds the card body for a required update, from top to bottom: a header, the title and
 * subtitle, optional version and size details with release notes, then the workflow status and the
 * shared action buttons in their required layout. Vertical spacing comes only from explicit
 * Spacers, because the column's spacedBy is zero.
 */
@Composable
private fun RequiredUpdatePanel(
    state: UpdateState,
    onAction: (UpdateAction) -> Unit,
    onExit: () -> Unit,
    onOpenInstallSettings: () -> Unit,
    onOpenStorageSettings: () -> Unit,
    onCheck: () -> Unit,
    logo: Painter?,
    appName: String?,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.testTag("required-update-panel"),
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outline,
        ),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 19.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // A blank or null appName counts as absent, so with no logo the header falls back to
            // the badge alone. Either a logo or a non-blank name switches to the row layout.
            if (logo == null && appName.isNullOrBlank()) {
                Text(
                    stringResource(R.string.update_required_badge),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(13.dp))
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The logo's contentDescription is appName, which may be null here when only a
                    // logo was supplied.
                    if (logo != null) {
                        Image(
                            painter = logo,
                            contentDescription = appName,
                            modifier = Modifier
                                .size(42.dp)
                                .testTag("update-app-logo"),
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        if (!appName.isNullOrBlank()) {
                            Text(
                                appName,
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Text(
                            stringResource(R.string.update_required_badge),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Spacer(Modifier.height(13.dp))
            }
            // Title and subtitle always appear, even when state.target is null and no version
            // details can be shown.
            Text(
                stringResource(R.string.update_required),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 27.sp,
                lineHeight = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(5.dp))
            Text(
                stringResource(R.string.update_required_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The whole version block, including the divider and release notes, appears only when
            // a target is known.
            state.target?.let { target ->
                Spacer(Modifier.height(18.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            stringResource(R.string.update_latest_version),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(
                            target.policy.latestVersion.versionName,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 31.sp,
                            lineHeight = 34.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // The size is in decimal megabytes with one decimal place, and Locale.CHINA
                    // fixes '.' as the separator whatever the device locale. For example,
                    // 12_345_678 bytes / 1_000_000.0 = 12.345678, which is shown as "12.3 MB".
                    Text(
                        stringResource(
                            R.string.update_package_size,
                            String.format(
                                Locale.CHINA,
                                "%.1f MB",
                                target.policy.artifact.sizeBytes / 1_000_000.0,
                            ),
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.height(15.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                // The divider is always drawn under the version row. The release notes header and
                // bullets are added only when the notes list is non-empty.
                if (target.policy.latestVersion.releaseNotes.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        stringResource(R.string.update_release_notes),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    target.policy.latestVersion.releaseNotes.forEach { note ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp),
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                "•",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                note,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
            // Status text and buttons sit outside the target block, so the user can still act
            // while no target is loaded.
            Spacer(Modifier.height(8.dp))
            RequiredWorkflowStatus(state)
            Spacer(Modifier.height(12.dp))
            UpdateActions(
                state = state,
                onAction = onAction,
                onExit = onExit,
                onOpenInstallSettings = onOpenInstallSettings,
                onOpenStorageSettings = onOpenStorageSettings,
                onCheck = onCheck,
                requiredLayout = true,
            )
        }
    }
}

/**
 * Shows one line of progress text for the current workflow step in the required panel, followed by
 * any error line. Workflow states that are not listed add nothing, but an error can still appear
 * under them.
 */
@Composable
private fun RequiredWorkflowStatus(state: UpdateState) {
    when (state.workflowState) {
        WorkflowState.Checking -> Text(
            stringResource(R.string.update_loading),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        WorkflowState.Downloading -> {
            // A null fraction means the total is unknown, so an indeterminate bar without a
            // percentage is drawn.
            val progressValue = state.progress?.fraction
            if (progressValue == null) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("update-indeterminate-progress"),
                )
            } else {
                LinearProgressIndicator(
                    progress = { progressValue },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("update-progress"),
                )
                // toInt truncates rather than rounds, so a fraction of 0.456 gives 45.6 and is
                // shown as 45%.
                Text("${(progressValue * 100).toInt()}%", style = MaterialTheme.typography.labelSmall)
            }
            Text(
                stringResource(R.string.update_downloading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        WorkflowState.Verifying -> Text(stringResource(R.string.update_verifying), style = MaterialTheme.typography.bodySmall)
        WorkflowState.ReadyToInstall -> Text(stringResource(R.string.update_ready), style = MaterialTheme.typography.bodySmall)
        WorkflowState.InstallLaunched -> Text(stringResource(R.string.update_installer), style = MaterialTheme.typography.bodySmall)
        else -> Unit
    }
    // The error line is independent of the when above and shows under any workflow state. A
    // DOWNLOAD_INTERRUPTED error while still Downloading is shown as paused instead of as a
    // failure.
    state.error?.let { error ->
        val text = if (
            state.workflowState == WorkflowState.Downloading &&
            error.code == ErrorCode.DOWNLOAD_INTERRUPTED
        ) stringResource(R.string.update_paused) else errorText(error)
        Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Dialog version of the details and status: the same branching as RequiredWorkflowStatus, plus the
 * target summary, but using default text styles. A change to one status mapping likely needs the
 * same change here to keep the two layouts consistent.
 */
@Composable
private fun UpdateDetails(state: UpdateState) {
    state.target?.let { target ->
        Text(stringResource(R.string.update_version, target.policy.latestVersion.versionName))
        Text(
            stringResource(
                R.string.update_size,
                String.format(
                    Locale.CHINA,
                    "%.1f MB",
                    target.policy.artifact.sizeBytes / 1_000_000.0,
                ),
            ),
        )
        // Notes are drawn as "• note" lines with no header. An empty list adds nothing.
        target.policy.latestVersion.releaseNotes.forEach { note -> Text("• $note") }
    }
    when (state.workflowState) {
        WorkflowState.Checking -> Text(stringResource(R.string.update_loading))
        WorkflowState.Downloading -> {
            val progressValue = state.progress?.fraction
            if (progressValue == null) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("update-indeterminate-progress"),
                )
            } else {
                LinearProgressIndicator(
                    progress = { progressValue },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("update-progress"),
                )
                // Same truncating percentage as the required panel, for example 0.999 shows as
                // 99%.
                Text("${(progressValue * 100).toInt()}%")
            }
            Text(stringResource(R.string.update_downloading))
        }

        WorkflowState.Verifying -> Text(stringResource(R.string.update_verifying))
        WorkflowState.ReadyToInstall -> Text(stringResource(R.string.update_ready))
        WorkflowState.InstallLaunched -> Text(stringResource(R.string.update_installer))
        else -> Unit
    }
    // The same paused-versus-error choice as in RequiredWorkflowStatus, shown in the theme's error
    // colour.
    state.error?.let { error ->
        val text = if (
            state.workflowState == WorkflowState.Downloading &&
            error.code == ErrorCode.DOWNLOAD_INTERRUPTED
        ) stringResource(R.string.update_paused) else errorText(error)
        Text(text, color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Decides which buttons to show. There is at most one filled primary button, then zero or more
 * text buttons driven by the error code, the download state and capabilities, then Exit for
 * required updates. requiredLayout switches between the full-width, centred card style and the
 * compact dialog style.
 */
@Composable
private fun UpdateActions(
    state: UpdateState,
    onAction: (UpdateAction) -> Unit,
    onExit: () -> Unit,
    onOpenInstallSettings: () -> Unit,
    onOpenStorageSettings: () -> Unit,
    onCheck: () -> Unit,
    requiredLayout: Boolean = false,
) {
    // In the required layout, buttons are centred, full width and 4 dp apart. In the dialog they
    // are start-aligned, keep their natural width and are 8 dp apart.
    Column(
        horizontalAlignment = if (requiredLayout) Alignment.CenterHorizontally else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(if (requiredLayout) 4.dp else 8.dp),
    ) {
        val buttonModifier = if (requiredLayout) Modifier.fillMaxWidth() else Modifier
        // The primary button is chosen in order. Install wins whenever canInstall is true.
        // Otherwise Retry is shown for DownloadFailed or RecoverableError, without checking
        // canDownload. Otherwise Download is shown only if canDownload is true, so some states
        // show no primary button.
        if (state.capabilities.canInstall) {
            Button(
                onClick = { onAction(UpdateAction.Install) },
                modifier = buttonModifier,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) { installLabel() }
        } else {
            when (state.workflowState) {
                WorkflowState.DownloadFailed,
                WorkflowState.RecoverableError,
                -> {
                    Button(
                        onClick = { onAction(UpdateAction.Retry) },
                        modifier = buttonModifier,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                    ) { retryLabel() }
                }

                else -> {
                    if (state.capabilities.canDownload) {
                        Button(
                            onClick = { onAction(UpdateAction.Download) },
                            modifier = buttonModifier,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                            ),
                        ) { downloadLabel() }
                    }
                }
            }
        }
        // The two settings shortcuts depend only on the error code. They use the same label but
        // call different callbacks, so at most one appears for any single error.
        if (state.error?.code == ErrorCode.INSTALL_AUTH_REQUIRED) {
            TextButton(onClick = onOpenInstallSettings) { permissionLabel() }
        }
        if (state.error?.code == ErrorCode.DISK_FULL) {
            TextButton(onClick = onOpenStorageSettings) { storageLabel() }
        }
        // Cancel and Hide are offered only while a download is running, each under its own
        // capability flag.
        if (state.workflowState == WorkflowState.Downloading && state.capabilities.canCancelDownload) {
            TextButton(onClick = { onAction(UpdateAction.CancelDownload) }) {
                cancelDownloadLabel()
            }
        }
        if (state.workflowState == WorkflowState.Downloading && state.capabilities.canHide) {
            TextButton(onClick = { onAction(UpdateAction.Hide) }) { hideLabel() }
        }
        // Re-check calls onCheck directly instead of going through onAction, the same as the
        // error-only dialog's button.
        if (state.capabilities.canCheck) {
            TextButton(onClick = onCheck) { checkLabel() }
        }
        // Exit appears only for required updates. The required card uses a text button and any
        // other layout an outlined one, and both call onExit.
        if (state.policyState == PolicyState.Required) {
            if (requiredLayout) {
                TextButton(onClick = onExit) { exitFilledLabel() }
            } else {
                OutlinedButton(onClick = onExit) { exitOutlinedLabel() }
            }
        }
    }
}

/**
 * Groups many error codes into five messages. For example, STORE_IO and DISK_FULL both map to the
 * storage message, and any code not listed, such as DOWNLOAD_INTERRUPTED when not downloading,
 * maps to the generic message.
 */
@Composable
private fun errorText(error: UpdateError): String = stringResource(
    when (error.code) {
        ErrorCode.INSTALL_AUTH_REQUIRED -> R.string.update_permission
        ErrorCode.DISK_FULL, ErrorCode.STORE_IO -> R.string.update_storage_error
        ErrorCode.HASH_MISMATCH,
        ErrorCode.SIZE_MISMATCH,
        ErrorCode.SIGNATURE_MISMATCH,
        ErrorCode.PACKAGE_MISMATCH,
        ErrorCode.FILE_MISSING,
        -> R.string.update_file_error
        ErrorCode.OFFLINE,
        ErrorCode.TIMEOUT,
        ErrorCode.DOWNLOAD_UNREACHABLE,
        -> R.string.update_network_error
        else -> R.string.update_generic_error
    },
)

/**
 * Each label helper wraps one string resource in a Text, so button and dialog call sites stay
 * short. Several helpers share a resource, for example the check and exit pairs.
 */
@Composable private fun remindLaterLabel() = Text(stringResource(R.string.update_later))
@Composable private fun optionalTitle() = Text(stringResource(R.string.update_found))
@Composable private fun errorTitle() = Text(stringResource(R.string.update_found))
@Composable private fun errorCheckLabel() = Text(stringResource(R.string.update_check))
@Composable private fun checkLabel() = Text(stringResource(R.string.update_check))
@Composable private fun installLabel() = Text(stringResource(R.string.update_install))
@Composable private fun downloadLabel() = Text(stringResource(R.string.update_download))
@Composable private fun retryLabel() = Text(stringResource(R.string.update_retry))
@Composable private fun cancelDownloadLabel() = Text(stringResource(R.string.update_cancel))
@Composable private fun hideLabel() = Text(stringResource(R.string.update_hide))
/**
 * The permission and storage shortcuts share update_settings. Only the callback passed by
 * UpdateActions tells them apart.
 */
@Composable private fun permissionLabel() =
    Text(stringResource(R.string.update_settings))

@Composable private fun storageLabel() =
    Text(stringResource(R.string.update_settings))

@Composable private fun exitFilledLabel() = Text(stringResource(R.string.update_exit))
@Composable private fun exitOutlinedLabel() = Text(stringResource(R.string.update_exit))
