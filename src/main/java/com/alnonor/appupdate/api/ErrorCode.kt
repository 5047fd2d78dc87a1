/*
 * Failure reasons across the update flow: reaching and trusting the policy source, config and
 * storage, downloading, checking the file's size, hash, package, signature and version,
 * installing, cleanup, and invalid actions.
 */
package com.alnonor.appupdate.api

enum class ErrorCode {
    TIMEOUT,
    OFFLINE,
    SERVICE_UNAVAILABLE,
    UNSUPPORTED_SCHEMA,
    INVALID_DATA,
    POLICY_MISMATCH,
    SOURCE_UNTRUSTED,
    AGE_UNPROVEN,
    CONFIG_DISABLED,
    STORE_IO,
    DOWNLOAD_UNREACHABLE,
    DOWNLOAD_INTERRUPTED,
    DOWNLOAD_MISSING,
    DISK_FULL,
    FILE_MISSING,
    SIZE_MISMATCH,
    HASH_MISMATCH,
    PACKAGE_MISMATCH,
    SIGNATURE_MISMATCH,
    VERSION_MISMATCH,
    ARTIFACT_OBSOLETE,
    INSTALL_AUTH_REQUIRED,
    INSTALL_CANCELLED,
    INSTALL_FAILED,
    CLEANUP_IO,
    INVALID_ACTION
}
