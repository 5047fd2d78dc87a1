/*
 * Reads an archive's package identity through the platform PackageManager without installing it.
 * It parses with signing flags chosen by SDK level, hashes each signer certificate with SHA-256,
 * and takes the long or legacy version code. A failed parse, missing signers or no signers returns
 * a placeholder with signatureValid false instead of throwing.
 */
package com.alnonor.appupdate.verify

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

internal class PlatformApkIdentityReader(context: Context) : ApkIdentityReader {
    /**
     * The application context is used so that this reader does not hold on to a shorter-lived
     * Context.
     */
    private val packageManager = context.applicationContext.packageManager

    @Suppress("DEPRECATION")
    override fun read(file: File): ApkIdentity {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        // A RuntimeException from parsing and a null result both end in the invalid identity.
        val packageInfo = try {
            packageManager.getPackageArchiveInfo(
                file.absolutePath,
                flags,
            )
        } catch (_: RuntimeException) {
            null
        } ?: return invalid()
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On P and later, absent signingInfo or contents signers trigger a second parse with
            // GET_SIGNATURES. A null from either path means invalid.
            packageInfo.signingInfo?.apkContentsSigners ?: legacySignatures(file)
        } else {
            legacySignatures(file)
        } ?: return invalid()
        if (signers.isEmpty()) return invalid()
        // Each digest covers the certificate's encoded bytes as lowercase hex, the form the
        // verifier compares against the installed signers.
        val digests = signers.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }.toSet()
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        return ApkIdentity(packageInfo.packageName, versionCode, digests, signatureValid = true)
    }

    @Suppress("DEPRECATION")
    private fun legacySignatures(file: File): Array<Signature>? = packageManager.getPackageArchiveInfo(
        file.absolutePath,
        PackageManager.GET_SIGNATURES,
    )?.signatures

    /**
     * The empty name and zero version are never compared, because the verifier rejects on
     * signatureValid first.
     */
    private fun invalid(): ApkIdentity = ApkIdentity("", 0, emptySet(), signatureValid = false)
}
