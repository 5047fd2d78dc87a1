/*
 * Describes one downloadable file by its URL, expected byte size and SHA-256 text.
 */
package com.alnonor.appupdate.api

data class Artifact(val url: String, val sizeBytes: Long, val sha256: String)
