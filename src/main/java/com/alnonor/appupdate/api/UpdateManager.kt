/*
 * Update controller contract: observe state and installRequest, run checks, dispatch UpdateAction
 * commands, and reconcile.
 */
package com.alnonor.appupdate.api

import kotlinx.coroutines.flow.StateFlow

interface UpdateManager {
    val state: StateFlow<UpdateState>
    val installRequest: StateFlow<InstallRequest?>
    suspend fun check(trigger: CheckTrigger)
    suspend fun dispatch(action: UpdateAction)
    suspend fun reconcile()
}
