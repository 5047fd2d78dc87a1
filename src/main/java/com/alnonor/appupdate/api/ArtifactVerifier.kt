/*
 * Suspending check of a downloaded file against its trusted target and the installed app.
 */
package com.alnonor.appupdate.api

import java.io.File

interface ArtifactVerifier {
    suspend fun verify(
        file: File,
        target: TrustedTarget,
        installed: InstalledApp
    ): VerificationResult
}
