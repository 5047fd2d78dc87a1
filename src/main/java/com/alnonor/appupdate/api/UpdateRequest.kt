/*
 * Fetch parameters identifying the app: platform, packageName, channel and versionCode.
 */
package com.alnonor.appupdate.api

data class UpdateRequest(
    val platform: String,
    val packageName: String,
    val channel: String,
    val versionCode: Long,
)
