package com.alnonor.appupdate.download

import com.alnonor.appupdate.api.UpdateError

/**
 * A SecurityException, so DefaultUpdateManager reports it as SOURCE_UNTRUSTED; it carries the
 * rejection error.
 */
internal class UntrustedDownloadSourceException(val error: UpdateError) : SecurityException(error.code.name)
