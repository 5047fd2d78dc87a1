/*
 * Byte progress of a download; total may be unknown.
 */
package com.alnonor.appupdate.api

data class DownloadProgress(val bytes: Long, val total: Long?) {
    /**
     * Null unless total is positive; the ratio is clamped, so 150 bytes of 100 gives 1.0.
     */
    val fraction: Float?
        get() = total?.takeIf { it > 0 }?.let { (bytes.toDouble() / it).coerceIn(0.0, 1.0).toFloat() }
}
