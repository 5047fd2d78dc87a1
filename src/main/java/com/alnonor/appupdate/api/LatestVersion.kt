/*
 * Holds an available version's numeric code, name and release note lines.
 */
package com.alnonor.appupdate.api

data class LatestVersion(
    val versionCode: Long,
    val versionName: String,
    val releaseNotes: List<String>,
)
