package com.alnonor.appupdate.download

import com.alnonor.appupdate.api.UpdateError

/**
 * Outcome of DownloadSourcePolicy.validate: Allowed, or Rejected with the error to report.
 */
internal sealed interface SourceCheck {
    data object Allowed : SourceCheck
    data class Rejected(val error: UpdateError) : SourceCheck
}
