/*
 * Checks a fetched update policy against the request and the allowed hosts, and on success builds
 * a TrustedTarget. The checks run in a fixed order, so the first failure decides the code: schema,
 * then data sanity and issue time, then timing, then source trust. The accepted policy gets a
 * rebuilt URL, a lowercase hash and copied release notes. A SHA-256 digest over the
 * length-prefixed binding fields then ties the target to this request.
 */
package com.alnonor.appupdate.policy

import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.FetchResult
import com.alnonor.appupdate.api.PolicyTiming
import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateRequest
import com.alnonor.appupdate.download.DownloadSourcePolicy
import com.alnonor.appupdate.download.SourceCheck

import java.net.URI
import java.security.MessageDigest
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.TimeZone

internal object PolicyValidator {
    fun validate(
        request: UpdateRequest,
        result: FetchResult.Success,
        allowedHosts: Set<String>,
    ): ValidationResult {
        val policy = result.policy
        // A timestamp that cannot be parsed gives null, which fails the data check below as
        // INVALID_DATA rather than as a separate code.
        val issuedAt = parseIssuedAt(policy.issuedAt)
        if (policy.schemaVersion != 1) return reject(ErrorCode.UNSUPPORTED_SCHEMA)
        // The issue time may equal the reference time but not exceed it; the server time is used
        // when present, otherwise the local wall clock at receipt.
        if (
            policy.platform != "android" ||
            request.platform != "android" ||
            request.versionCode <= 0 ||
            request.packageName.isBlank() ||
            request.channel.isBlank() ||
            policy.latestVersion.versionCode <= 0 ||
            policy.minSupportedVersionCode <= 0 ||
            policy.minSupportedVersionCode > policy.latestVersion.versionCode ||
            policy.latestVersion.versionName.isBlank() ||
            policy.artifact.sizeBytes <= 0 ||
            !policy.artifact.sha256.matches(Regex("[a-fA-F0-9]{64}")) ||
            issuedAt == null ||
            issuedAt > (result.evidence.serverMillis ?: result.evidence.receivedAt.wallMillis)
        ) {
            return reject(ErrorCode.INVALID_DATA)
        }
        // Any timing that differs from the default PolicyTiming() is refused.
        if (policy.policy != PolicyTiming()) {
            return reject(ErrorCode.POLICY_MISMATCH)
        }
        if (
            !result.evidence.trusted ||
            DownloadSourcePolicy(allowedHosts).validate(policy.artifact.url) !=
            SourceCheck.Allowed
        ) {
            return reject(ErrorCode.SOURCE_UNTRUSTED)
        }
        // Lowercase the host; path and query are kept raw.
        val parsed = URI(policy.artifact.url)
        val normalizedUrl = "https://" +
            parsed.host.lowercase() +
            parsed.rawPath +
            parsed.rawQuery?.let { "?$it" }.orEmpty()
        // The release notes are copied into an unmodifiable list, so later changes to the fetched
        // list do not reach the trusted target.
        val trustedPolicy = policy.copy(
            latestVersion = policy.latestVersion.copy(
                releaseNotes = Collections.unmodifiableList(
                    ArrayList(policy.latestVersion.releaseNotes),
                ),
            ),
            artifact = policy.artifact.copy(
                url = normalizedUrl,
                sha256 = policy.artifact.sha256.lowercase(),
            ),
        )
        // Each field is written as length, colon, value, so "ab"+"c" gives "2:ab1:c" and "a"+"bc"
        // gives "1:a2:bc", keeping field boundaries unambiguous.
        val binding = listOf(
            request.packageName,
            request.channel,
            trustedPolicy.latestVersion.versionCode.toString(),
            trustedPolicy.artifact.url,
            trustedPolicy.artifact.sizeBytes.toString(),
            trustedPolicy.artifact.sha256,
        ).joinToString(separator = "") { "${it.length}:$it" }
        // The result is 64 lowercase hex characters, two per digest byte.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(binding.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
        return ValidationResult.Accepted(TrustedTarget(trustedPolicy, digest))
    }

    /**
     * Returns epoch milliseconds for a timestamp with seconds, an optional 1 to 9 digit fraction,
     * and Z or a ±hh:mm offset; anything else returns null.
     */
    internal fun parseIssuedAt(value: String): Long? {
        val match = Regex(
            "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})" +
                "(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:\\d{2})$",
        ).matchEntire(value) ?: return null
        val fraction = match.groupValues[2]
        // The fraction is cut to milliseconds, not rounded: ".5" becomes ".500" and ".123456789"
        // becomes ".123".
        val milliseconds = when {
            fraction.isEmpty() -> ""
            else -> ".${fraction.padEnd(3, '0').take(3)}"
        }
        val normalized = match.groupValues[1] + milliseconds + match.groupValues[3]
        val pattern = if (fraction.isEmpty()) {
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        } else {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        }
        // Strict parsing refuses out-of-range fields such as month 13, and the offset in the text
        // sets the zone, with UTC only as a fallback.
        val format = SimpleDateFormat(pattern, Locale.ROOT).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // parse reports failure as null instead of throwing, and the index check rejects text left
        // over after the match.
        val position = ParsePosition(0)
        return format.parse(normalized, position)
            ?.takeIf { position.index == normalized.length }
            ?.time
    }

    private fun reject(code: ErrorCode) =
        ValidationResult.Rejected(UpdateError(code))
}
