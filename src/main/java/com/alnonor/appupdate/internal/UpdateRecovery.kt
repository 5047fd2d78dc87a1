package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.StoredUpdateState

internal object UpdateRecovery {
    fun reconcile(stored: StoredUpdateState, installed: InstalledApp): RecoveryResult {
        // Any null along this chain leaves target null, so the stored state is returned unchanged.
        val target = stored.cached?.policy?.latestVersion?.versionCode
        // Equal codes count as updated: installed 42 with target 42 qualifies.
        if (target != null && installed.versionCode >= target) {
            // The pending download, the download and the verified artifact are cleared; the
            // cached policy, reminders and generation are kept.
            return RecoveryResult(
                snapshot = stored.copy(
                    pendingDownload = null,
                    download = null,
                    verified = null
                ),
                installedUpdated = true
            )
        }
        return RecoveryResult(snapshot = stored, installedUpdated = false)
    }
}
