/*
 * A verification outcome is either a verified file with its artifact key or an UpdateError, and
 * only this module can construct either.
 */
package com.alnonor.appupdate.api

import java.io.File

public sealed interface VerificationResult {
    public data class Valid internal constructor(
        val file: File,
        val artifactKey: String,
    ) : VerificationResult

    public data class Invalid internal constructor(val error: UpdateError) : VerificationResult
}
