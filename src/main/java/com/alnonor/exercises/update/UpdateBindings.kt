/*
 * Builds the production UpdateManager: an HTTP repository aimed at the build-time check URL plus
 * the build-time host set, passed to UpdateRuntime.createManager under the "production" namespace
 * so the other parts use the Android defaults; the composable hook draws nothing here.
 */
package com.alnonor.exercises.update

import android.content.Context
import androidx.compose.runtime.Composable
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.policy.SystemUpdateClock
import com.alnonor.appupdate.repository.HttpUpdateRepository
import com.alnonor.exercises.BuildConfig

object UpdateBindings {
    /**
     * Parsing example: "h1, ,h2 " yields {"h1","h2"}; blank entries are dropped, so an empty build
     * value gives an empty set.
     */
    fun create(context: Context): UpdateManager {
        val appContext = context.applicationContext
        // Comma-separated list of hosts allowed to serve update artifacts
        val trustedHosts = BuildConfig.APP_UPDATE_ARTIFACT_HOSTS
            .split(',')
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toSet()
        return UpdateRuntime.createManager(
            context = appContext,
            repository = HttpUpdateRepository(
                endpoint = BuildConfig.APP_UPDATE_CHECK_URL,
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
