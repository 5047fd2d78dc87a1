/*
 * Download contract for a trusted target: find downloads it already owns, enqueue a new one, poll
 * its state by reference, or cancel it.
 */
package com.alnonor.appupdate.api

interface DownloadController {
    suspend fun findOwned(target: TrustedTarget): List<DownloadRef>
    suspend fun enqueue(target: TrustedTarget): DownloadRef
    suspend fun query(ref: DownloadRef): DownloadSnapshot
    suspend fun cancel(ref: DownloadRef)
}
