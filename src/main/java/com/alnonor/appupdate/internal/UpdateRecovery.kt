package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.StoredUpdateState

internal object UpdateRecovery {
    fun reconcile(stored: StoredUpdateState, installed: InstalledApp): RecoveryResult {
        // Any null along this chain leaves target null, so the stored state is returned unchanged.
        val target = stored.cached?.policy?.latestVersion?.versionCode
        // Equal codes count as updated: installed 42 with target 42 qualifies.
        if (target != null && installed.versionCode >= target) {
            // Keep the first three and the last entry, clear the fourth to sixth.
            return RecoveryResult(
                snapshot = stored.copy(
                    stored.component1(),
                    stored.component2(),
                    stored.component3(),
                    null,
                    null,
                    null,
                    stored.component7()
                ),
                installedUpdated = true
            )
        }
        return RecoveryResult(snapshot = stored, installedUpdated = false)
    }
}
