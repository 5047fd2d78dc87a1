/*
 * Flags telling which actions or checks are currently allowed, one per action.
 */
package com.alnonor.appupdate.api

data class UpdateCapabilities(
    val canDownload: Boolean,
    val canCancelDownload: Boolean,
    val canHide: Boolean,
    val canInstall: Boolean,
    val canRetry: Boolean,
    val canCheck: Boolean,
    val canExit: Boolean,
)
