/*
 * Persisted update snapshot covering cached policy, reminders and download-to-verified progress;
 * every field has a default, so the no-argument instance is an empty starting state.
 */
package com.alnonor.appupdate.api

data class StoredUpdateState(
    val storageVersion: Int = 1,
    val cached: CachedPolicy? = null,
    val reminders: Map<Long, ClockEvidence> = emptyMap(),
    val pendingDownload: TrustedTarget? = null,
    val download: DownloadRef? = null,
    val verified: VerifiedArtifact? = null,
    val generation: Long = 0,
)
