package org.pelmevex.app.autofill

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Detects whether each installed Chrome channel is set to use a third-party autofill provider,
 * and opens its settings.
 */
object BrowserAutofillSetup {

    /**
     * Unknown covers a missing provider, an empty cursor, an absent column and any thrown
     * exception.
     */
    enum class Mode { ThirdParty, Google, Unknown }

    data class Browser(val packageName: String, val label: String, val mode: Mode)

    private const val COLUMN_STATE = "autofill_third_party_state"

    /** The Chrome channels checked; only those actually installed are returned. */
    private val CHROME_PACKAGES = listOf(
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.chrome.canary",
    )

    /** The installed Chrome channels, with each one's third-party autofill mode. */
    fun installedChromes(context: Context): List<Browser> {
        val pm = context.packageManager
        // Results keep the order of CHROME_PACKAGES; uninstalled channels are dropped.
        return CHROME_PACKAGES.mapNotNull { pkg ->
            val label = runCatching {
                // Throws NameNotFoundException for an uninstalled channel; runCatching turns that
                // into null.
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            }.getOrNull() ?: return@mapNotNull null
            Browser(pkg, label, modeOf(context, pkg))
        }
    }

    /** Reads `autofill_third_party_state` via the browser's content provider; any failure is [Mode.Unknown]. */
    private fun modeOf(context: Context, pkg: String): Mode = try {
        // The authority is built from the package, so each channel is queried on its own provider.
        val uri = Uri.parse("content://$pkg.AutofillThirdPartyModeContentProvider/autofill_third_party_mode")
        // A null cursor means no provider answered and becomes Unknown; use closes the cursor.
        context.contentResolver.query(uri, arrayOf(COLUMN_STATE), null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use Mode.Unknown
            val col = cursor.getColumnIndex(COLUMN_STATE)
            when {
                // A missing column is Unknown, not Google, so an unreadable reply is never taken
                // as a setting.
                col < 0 -> Mode.Unknown
                // 1 means a third-party autofill provider is in use; any other value means Google's.
                cursor.getInt(col) == 1 -> Mode.ThirdParty
                else -> Mode.Google
            }
        } ?: Mode.Unknown
    } catch (e: Exception) {
        // Covers failures such as a SecurityException from the provider.
        Mode.Unknown
    }

    /**
     * Opens a Chrome channel's preferences screen via `APPLICATION_PREFERENCES`, falling back to the
     * browser's launch screen. Returns `false` when neither could be started.
     */
    fun openChromeSettings(context: Context, packageName: String): Boolean {
        // 1. Direct: the browser's application-preferences screen.
        val direct = Intent("android.intent.action.APPLICATION_PREFERENCES")
            .addCategory("android.intent.category.DEFAULT")
            .addCategory("android.intent.category.APP_BROWSER")
            .addCategory("android.intent.category.PREFERENCE")
            .setPackage(packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity throws when nothing matches the intent; the return inside runCatching ends
        // the function only on success.
        runCatching { context.startActivity(direct); return true }

        // 2. Fallback: the browser's normal launch screen.
        val main = context.packageManager.getLaunchIntentForPackage(packageName)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        if (main != null) {
            runCatching { context.startActivity(main); return true }
        }
        return false
    }

    /** Whether [packageName] is currently installed. */
    fun isInstalled(context: Context, packageName: String): Boolean = try {
        // Throws NameNotFoundException when the package is absent.
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}
