/*
 * Checks a downloaded update archive against its trusted target before it is used. The checks run
 * on the IO dispatcher, cheapest first: file and policy metadata, then a streamed SHA-256, then
 * the package identity from the injected ApkIdentityReader compared with the installed app. The
 * first failed check returns Invalid with its code, and only a file that passes every check
 * becomes Valid.
 */
package com.alnonor.appupdate.verify

import com.alnonor.appupdate.api.ArtifactVerifier
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.VerificationResult
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidArtifactVerifier(
    private val identityReader: ApkIdentityReader,
) : ArtifactVerifier {
    override suspend fun verify(
        file: File,
        target: TrustedTarget,
        installed: InstalledApp,
    ): VerificationResult = withContext(Dispatchers.IO) {
        val expected = target.policy.artifact
        if (!file.isFile) return@withContext invalid(ErrorCode.FILE_MISSING)
        // The expected values are checked before the file is read, so a non-positive size or a
        // hash that is not 64 hex digits fails as INVALID_DATA without any hashing.
        if (expected.sizeBytes <= 0L || !expected.sha256.matches(Regex("[a-fA-F0-9]{64}"))) {
            return@withContext invalid(ErrorCode.INVALID_DATA)
        }
        // The length is compared before hashing, so a file of the wrong size is never read in
        // full.
        if (file.length() != expected.sizeBytes) return@withContext invalid(ErrorCode.SIZE_MISMATCH)
        val digest = try {
            sha256(file)
        } catch (_: IOException) {
            return@withContext invalid(ErrorCode.FILE_MISSING)
        }
        // sha256 returns lowercase hex, so the comparison ignores case and an uppercase expected
        // hash still matches.
        if (!digest.equals(expected.sha256, ignoreCase = true)) return@withContext invalid(ErrorCode.HASH_MISMATCH)
        // A reader that throws is handled the same as one that reports an invalid signature.
        val identity = try {
            identityReader.read(file)
        } catch (_: RuntimeException) {
            return@withContext invalid(ErrorCode.SIGNATURE_MISMATCH)
        }
        if (!identity.signatureValid) return@withContext invalid(ErrorCode.SIGNATURE_MISMATCH)
        if (identity.packageName != installed.packageName) return@withContext invalid(ErrorCode.PACKAGE_MISMATCH)
        // The archive must be exactly the advertised latest version and also newer than the
        // installed one. For example, with installed 41 and target 42, an archive at 42 passes and
        // one at 41 fails.
        if (identity.versionCode != target.policy.latestVersion.versionCode) {
            return@withContext invalid(ErrorCode.VERSION_MISMATCH)
        }
        if (identity.versionCode <= installed.versionCode) return@withContext invalid(ErrorCode.VERSION_MISMATCH)
        // Lowercased sets make case and order irrelevant. An installed app with no known signers
        // never passes, and the archive must have the same set, not just one shared signer.
        val installedSigners = installed.signerSha256.map { it.lowercase() }.toSet()
        val archiveSigners = identity.signerSha256.map { it.lowercase() }.toSet()
        if (installedSigners.isEmpty() || archiveSigners != installedSigners) {
            return@withContext invalid(ErrorCode.SIGNATURE_MISMATCH)
        }
        // The file must still be present and unchanged in size after all checks.
        if (!file.isFile || file.length() != expected.sizeBytes) return@withContext invalid(ErrorCode.FILE_MISSING)

        VerificationResult.Valid(file, target.artifactKey)
    }

    private fun invalid(code: ErrorCode): VerificationResult = VerificationResult.Invalid(UpdateError(code))

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(file.inputStream(), 8_192).use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // %02x turns each byte into two lowercase hex digits, giving 64 characters for SHA-256.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }
}
