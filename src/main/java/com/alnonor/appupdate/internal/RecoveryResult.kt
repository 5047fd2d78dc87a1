/*
 * Holds a reconciled stored state and whether the installed version reached the cached target.
 */
package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.StoredUpdateState

internal data class RecoveryResult(
    val snapshot: StoredUpdateState,
    val installedUpdated: Boolean
)
