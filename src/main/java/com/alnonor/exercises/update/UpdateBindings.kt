package com.alnonor.exercises.update

import android.content.Context
import androidx.compose.runtime.Composable
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.policy.SystemUpdateClock
import com.alnonor.appupdate.repository.HttpUpdateRepository

object UpdateBindings {
    /**
     * Builds a new manager on each call; UpdateRuntime.initialize caches the first one.
     */
    fun create(context: Context): UpdateManager {
        val appContext = context.applicationContext
        // Comma-separated list of hosts allowed to serve update artifacts
        val trustedHosts = "203.0.113.10"
            .split(',')
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toSet()
        // Empty entries are dropped, so a trailing comma adds no host. The namespace keeps stored
        // state and downloads separate per environment.
        return UpdateRuntime.createManager(
            context = appContext,
            repository = HttpUpdateRepository(
                endpointUrl = "https://203.0.113.10/exercises/api/v1/app-updates/check",
                clock = SystemUpdateClock(appContext)
            ),
            hosts = trustedHosts,
            namespace = "production"
        )
    }

    @Composable
    fun VariantUpdateTools(
        manager: UpdateManager,
        open: Boolean,
        onClose: () -> Unit,
        showLauncher: Boolean,
        onOpen: () -> Unit
    ) = Unit
}
