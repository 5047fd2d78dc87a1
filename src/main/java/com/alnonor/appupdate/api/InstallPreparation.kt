/*
 * Models three install-preparation outcomes: a launchable intent, needed authorization, or failure
 * with its error.
 */
package com.alnonor.appupdate.api

import android.content.Intent

sealed interface InstallPreparation {
    data class Ready(val intent: Intent) : InstallPreparation
    data object NeedsAuthorization : InstallPreparation
    data class Failed(val error: UpdateError) : InstallPreparation
}
