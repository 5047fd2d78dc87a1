/*
 * Storage I/O failure carrying an UpdateError; message is its code name.
 */
package com.alnonor.appupdate.storage

import com.alnonor.appupdate.api.UpdateError
import java.io.IOException

internal class UpdateStorageException(val error: UpdateError, cause: Throwable) : IOException(error.code.name, cause)
