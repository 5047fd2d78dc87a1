/*
 * Update description holding latest version, minimum supported versionCode, artifact, timing
 * policy and issue time.
 */
package com.alnonor.appupdate.api

data class UpdatePolicy(
    val schemaVersion: Int,
    val platform: String,
    val latestVersion: LatestVersion,
    val minSupportedVersionCode: Long,
    val artifact: Artifact,
    val policy: PolicyTiming,
    val issuedAt: String,
)
