/*
 * Holds the identity read from an archive; signatureValid false marks one that is unusable.
 */
package com.alnonor.appupdate.verify

internal data class ApkIdentity(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: Set<String>,
    val signatureValid: Boolean,
)
