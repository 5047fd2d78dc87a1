/*
 * Contract for reading an ApkIdentity from an archive file; the verifier treats a thrown
 * RuntimeException as a signature mismatch.
 */
package com.alnonor.appupdate.verify

import java.io.File

internal interface ApkIdentityReader {
    fun read(file: File): ApkIdentity
}
