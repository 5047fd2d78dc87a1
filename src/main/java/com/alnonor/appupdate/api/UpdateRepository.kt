/*
 * Source of update data: one suspending fetch per UpdateRequest, yielding FetchResult.
 */
package com.alnonor.appupdate.api

interface UpdateRepository {
    suspend fun fetch(request: UpdateRequest): FetchResult
}
