/*
 * Install-side contract: reports the authorization state, may supply a settings Intent, and
 * suspends while preparing a file for install against its target and installed app.
 */
package com.alnonor.appupdate.api

import android.content.Intent
import java.io.File

interface InstallController {
    fun authorization(): InstallAuthorization
    /**
     * The return type is nullable, so callers must handle having no Intent to launch.
     */
    fun settingsIntent(): Intent?
    suspend fun prepare(
        file: File,
        target: TrustedTarget,
        installed: InstalledApp
    ): InstallPreparation
}
