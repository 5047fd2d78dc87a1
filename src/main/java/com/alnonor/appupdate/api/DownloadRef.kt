/*
 * Identifies one download by numeric id, artifact key and the path it owns.
 */
package com.alnonor.appupdate.api

data class DownloadRef(val id: Long, val artifactKey: String, val ownedPath: String)
