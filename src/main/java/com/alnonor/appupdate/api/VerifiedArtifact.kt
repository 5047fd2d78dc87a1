/*
 * Pairs an artifact key with a path; construction is module-internal.
 */
package com.alnonor.appupdate.api

public data class VerifiedArtifact internal constructor(
    val artifactKey: String,
    val ownedPath: String,
)
