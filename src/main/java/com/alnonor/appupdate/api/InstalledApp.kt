/*
 * Snapshot of an installed package: name, version code and signer SHA-256 strings.
 */
package com.alnonor.appupdate.api

data class InstalledApp(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: Set<String>,
)
