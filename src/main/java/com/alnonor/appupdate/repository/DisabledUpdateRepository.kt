/*
 * Serves as an UpdateRepository with no source: every fetch returns a CONFIG_DISABLED failure and
 * makes no network request.
 */
package com.alnonor.appupdate.repository

import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.FetchResult
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateRepository
import com.alnonor.appupdate.api.UpdateRequest

internal class DisabledUpdateRepository : UpdateRepository {
    override suspend fun fetch(request: UpdateRequest): FetchResult = FetchResult.Failure(
        UpdateError(ErrorCode.CONFIG_DISABLED, "No trusted update source configured")
    )
}
