package com.alnonor.appupdate.download

import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.UpdateError
import java.net.URI
import java.net.URISyntaxException

/**
 * Allows a URL only when it parses, its scheme is https and its host is one of the allowed hosts,
 * compared without case.
 */
internal class DownloadSourcePolicy(private val allowedHosts: Set<String>) {
    fun validate(url: String): SourceCheck {
        val uri = try { URI(url) } catch (_: URISyntaxException) { return rejected() }
        val host = uri.host ?: return rejected()
        return if (uri.scheme.equals("https", ignoreCase = true) && allowedHosts.any { it.equals(host, ignoreCase = true) }) {
            SourceCheck.Allowed
        } else {
            rejected()
        }
    }

    private fun rejected() = SourceCheck.Rejected(UpdateError(ErrorCode.SOURCE_UNTRUSTED))
}
