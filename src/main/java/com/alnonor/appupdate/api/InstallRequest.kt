/*
 * Pairs an install intent with a numeric identifier.
 */
package com.alnonor.appupdate.api

import android.content.Intent

data class InstallRequest(
    val id: Long,
    val intent: Intent,
)
