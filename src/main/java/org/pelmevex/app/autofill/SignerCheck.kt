package org.pelmevex.app.autofill

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Verifies that an installed package was signed with the expected key, by comparing
 * the SHA-256 of its signing certificates.
 *
 * Results are cached per (package, lastUpdateTime, fingerprint), so a package update
 * (which bumps lastUpdateTime) is always verified afresh.
 */
internal object SignerCheck {
    private val cache = ConcurrentHashMap<String, Boolean>()

    /** True iff [packageName] is installed and signed with the key whose SHA-256 hex is [sha256Hex]. */
    fun signedWith(context: Context, packageName: String, sha256Hex: String): Boolean {
        return try {
            val pm = context.packageManager
            // Throws if the package is not installed; the catch turns that into false before
            // anything is cached.
            val lastUpdate = pm.getPackageInfo(packageName, 0).lastUpdateTime
            val key = "$packageName@$lastUpdate@$sha256Hex"
            // Concurrent first calls for the same key may each run verify; the results are
            // identical.
            cache.getOrPut(key) { verify(pm, packageName, sha256Hex) }
        } catch (e: Exception) {
            false
        }
    }

    // On API 28+ the check is delegated to hasSigningCertificate. On older versions every
    // signature of the package must match the expected fingerprint.
    private fun verify(pm: PackageManager, packageName: String, sha256Hex: String): Boolean {
        val expected = hexToBytes(sha256Hex) ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.hasSigningCertificate(packageName, expected, PackageManager.CERT_INPUT_SHA256)
        } else {
            @Suppress("DEPRECATION")
            val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val sigs = info.signatures ?: return false
            if (sigs.isEmpty()) return false
            // digest() resets the instance after each call, so one instance serves every
            // signature.
            val digest = MessageDigest.getInstance("SHA-256")
            sigs.all { MessageDigest.isEqual(digest.digest(it.toByteArray()), expected) }
        }
    }

    /** Parses a 64-character hex string into 32 bytes, or returns null if it is malformed. */
    private fun hexToBytes(hex: String): ByteArray? {
        if (hex.length != 64) return null
        val bytes = ByteArray(32)
        for (i in 0 until 32) {
            val high = Character.digit(hex[i * 2], 16)
            val low = Character.digit(hex[i * 2 + 1], 16)
            if (high < 0 || low < 0) return null
            // For "a3", high is 10 and low is 3, giving 0xA3 (163), stored as byte -93. Upper-case
            // digits parse the same way.
            bytes[i] = (low or (high shl 4)).toByte()
        }
        return bytes
    }
}
