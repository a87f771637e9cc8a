/*
 * Keeps the app's settings in a Preferences DataStore and one onboarding flag in a separate
 * SharedPreferences file. settings turns each stored snapshot into a HisnSettings through read,
 * and updateSettings reads the current snapshot, applies the caller's transform and writes every
 * field back in one edit. read and updateSettings must stay in step: a field added to HisnSettings
 * needs a key, a line in read and a write in updateSettings.
 */
package org.pelmevex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A single top-level delegate, because DataStore allows only one active instance per file in a
 * process.
 */
val Context.hisnSettingsStore: DataStore<Preferences> by preferencesDataStore(name = "hisn_settings")

/**
 * The onboarding flag, read synchronously at start, and the settings held in [hisnSettingsStore].
 */
object Prefs {
    private const val FILE = "hisn_prefs"
    private const val FAST_ONBOARDED = "fast_onboarded"

    private val AUTO_LOCK = intPreferencesKey("auto_lock_seconds")
    private val LOCK_ON_SCREEN_OFF = booleanPreferencesKey("lock_on_screen_off")
    private val CLIPBOARD_CLEAR = intPreferencesKey("clipboard_clear_seconds")
    private val HIDE_PASSWORDS = booleanPreferencesKey("hide_passwords")
    private val BLOCK_SCREENSHOTS = booleanPreferencesKey("block_screenshots")
    private val THEME = stringPreferencesKey("theme")
    private val LANGUAGE = stringPreferencesKey("language")
    private val BIOMETRIC = booleanPreferencesKey("biometric_unlock")
    private val SEARCH_RECYCLE_BIN = booleanPreferencesKey("search_recycle_bin")
    private val DEVICE_NAME = stringPreferencesKey("device_name")
    private val SYNC_AFTER_UNLOCK = booleanPreferencesKey("sync_after_unlock")
    private val OFFER_SAVE = booleanPreferencesKey("offer_save")

    // Returns false until setFastOnboarded has run for this install's private file.
    fun fastOnboarded(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(FAST_ONBOARDED, false)

    fun setFastOnboarded(context: Context) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following fastOnboarded call already sees true.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(FAST_ONBOARDED, true).apply()
    }

    // Emits again each time the stored preferences change, with missing keys filled by read.
    fun settings(context: Context): Flow<HisnSettings> = context.hisnSettingsStore.data.map(::read)

    suspend fun updateSettings(context: Context, transform: (HisnSettings) -> HisnSettings) {
        // DataStore runs edits one after another on the latest data, so two concurrent
        // updateSettings calls do not overwrite each other's changes.
        context.hisnSettingsStore.edit { p ->
            val s = transform(read(p))
            // Every key is written, so after the first update later changes to HisnSettings
            // defaults no longer reach this install.
            p[AUTO_LOCK] = s.autoLockSeconds
            p[LOCK_ON_SCREEN_OFF] = s.lockOnScreenOff
            p[CLIPBOARD_CLEAR] = s.clipboardClearSeconds
            p[HIDE_PASSWORDS] = s.hidePasswords
            p[BLOCK_SCREENSHOTS] = s.blockScreenshots
            // Stored by enum name, so renaming a ThemeMode constant makes saved values fall back
            // to System.
            p[THEME] = s.theme.name
            p[LANGUAGE] = s.language
            p[BIOMETRIC] = s.biometricUnlock
            p[SEARCH_RECYCLE_BIN] = s.searchIncludesRecycleBin
            p[DEVICE_NAME] = s.deviceName
            p[SYNC_AFTER_UNLOCK] = s.syncAfterUnlock
            p[OFFER_SAVE] = s.offerSave
        }
    }

    // A key never written keeps HisnSettings' default.
    private fun read(p: Preferences): HisnSettings {
        val d = HisnSettings()
        return HisnSettings(
            autoLockSeconds = p[AUTO_LOCK] ?: d.autoLockSeconds,
            lockOnScreenOff = p[LOCK_ON_SCREEN_OFF] ?: d.lockOnScreenOff,
            clipboardClearSeconds = p[CLIPBOARD_CLEAR] ?: d.clipboardClearSeconds,
            hidePasswords = p[HIDE_PASSWORDS] ?: d.hidePasswords,
            blockScreenshots = p[BLOCK_SCREENSHOTS] ?: d.blockScreenshots,
            theme = ThemeMode.fromKey(p[THEME]),
            language = p[LANGUAGE] ?: d.language,
            biometricUnlock = p[BIOMETRIC] ?: d.biometricUnlock,
            searchIncludesRecycleBin = p[SEARCH_RECYCLE_BIN] ?: d.searchIncludesRecycleBin,
            deviceName = p[DEVICE_NAME] ?: d.deviceName,
            syncAfterUnlock = p[SYNC_AFTER_UNLOCK] ?: d.syncAfterUnlock,
            offerSave = p[OFFER_SAVE] ?: d.offerSave,
        )
    }
}
