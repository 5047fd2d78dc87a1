/*
 * Failure report: an ErrorCode plus optional diagnostic text, null by default.
 */
package com.alnonor.appupdate.api

data class UpdateError(
    val code: ErrorCode,
    val diagnostic: String? = null,
)
