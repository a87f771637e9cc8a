package org.pelmevex.app.settings

import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelmevex.app.MainActivity
import org.pelmevex.app.R
import org.pelmevex.app.data.HisnSettings
import org.pelmevex.app.data.Prefs
import org.pelmevex.app.data.ThemeMode
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.ui.VaultViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // The repository the screens use (VaultRepository.shared may hand a test another one).
    private val repo get() = ViewModelProvider(rule.activity)[VaultViewModel::class.java].repo

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(check: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); check() }
    private fun prefs() = runBlocking { Prefs.settings(app).first() }

    // Without a clock step between taps, the next one is lost.
    private fun tap(what: Any, byDescription: Boolean = false) {
        val text = if (what is Int) s(what) else what as String
        rule.mainClock.advanceTimeBy(1000)
        (if (byDescription) rule.onNodeWithContentDescription(text) else rule.onNodeWithText(text)).performClick()
        rule.waitForIdle()
    }

    private fun background() = rule.onRoot().captureToImage().asAndroidBitmap().getPixel(1, 1990)

    /** Past the welcome screen into a new vault that [fill] stocks, then to settings. */
    private fun openSettings(fill: suspend VaultRepository.() -> Unit = {}) {
        tap(R.string.gate_enter)
        runBlocking { repo.create("V", "pw").getOrThrow(); repo.fill() }
        until { rule.onAllNodesWithContentDescription(s(R.string.action_settings)).fetchSemanticsNodes().isNotEmpty() }
        tap(R.string.action_settings, byDescription = true)
    }

    @After
    fun reset() = runBlocking { Prefs.updateSettings(app) { HisnSettings() } }

    @Test
    fun eachSettingPersistsAndActs() {
        fun entry(title: String, user: String) = Entry().apply {
            set("Title", title, false); set("UserName", user, false); set("Password", "pw-$title", true)
        }
        openSettings {
            addEntry(entry("Mail", "ann")).getOrThrow()
            entry("Old", "bob").also { addEntry(it).getOrThrow(); deleteEntry(it.uuid).getOrThrow() }
        }
        tap(R.string.settings_autolock); tap(R.string.settings_autolock_never)
        tap(R.string.settings_lock_on_screen_off)
        tap(R.string.settings_clipboard_timeout); tap(R.string.clipboard_10)
        tap(R.string.settings_hide_passwords)
        tap(R.string.settings_search_recycle_bin)
        tap(R.string.settings_theme); tap(R.string.theme_dark)
        tap(R.string.settings_block_screenshots)
        val chosen = HisnSettings(-1, false, 10, false, blockScreenshots = true, theme = ThemeMode.Dark, searchIncludesRecycleBin = true)
        until { prefs() == chosen }

        val secure = { rule.activity.window.attributes.flags and FLAG_SECURE != 0 }
        rule.activityRule.scenario.recreate()
        until { secure() && background() == app.getColor(R.color.hisn_bg_dark) }
        tap(R.string.settings_theme); tap(R.string.theme_light)
        tap(R.string.settings_block_screenshots)
        until { !secure() && background() == app.getColor(R.color.hisn_bg_light) }

        tap(R.string.action_back, byDescription = true)
        rule.onNode(hasSetTextAction()).performTextInput("bob")
        until { shown("Old") }
        rule.onNode(hasSetTextAction()).performTextClearance()
        tap("Mail")
        until { shown("pw-Mail") }
        tap(R.string.action_copy_password, byDescription = true)
        val clip = app.getSystemService(ClipboardManager::class.java)!!
        fun copied() = clip.primaryClip?.getItemAt(0)?.text?.toString()
        assertEquals("pw-Mail", copied())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals("pw-Mail", copied())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(null, copied())
    }

    @Test
    fun csvImportPreviewsThenAddsTheEntries() {
        openSettings()
        fun pick(csv: String) {
            val file = File(app.cacheDir, "pick.csv").apply { writeText(csv) }
            tap(R.string.settings_import_csv)
            shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        }
        pick("title,notes\nMail,x\n")
        until { shown(s(R.string.csv_import_unrecognised)) }
        pick("name,url,username,password,folder\nMail,https://mail.example,ann,p1,\nBank,,bob,,\n,,,,Work\n")
        until { shown(s(R.string.csv_preview_body, 2, 1)) && shown(s(R.string.csv_preview_skipped, 1)) }
        tap(R.string.action_import)
        until { shown(s(R.string.csv_import_done, 2)) }
        tap(R.string.action_back, byDescription = true)
        until { shown("Mail") && shown("Bank") }

        tap(R.string.action_lock, byDescription = true)
        rule.onNode(hasSetTextAction()).performTextInput("pw")
        tap(R.string.unlock_button)
        until { shown("Mail") && shown("Bank") }
    }

    @Test
    fun autofillScreenShowsChromesMode() {
        val chrome = "com.android.chrome"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = chrome
            applicationInfo = ApplicationInfo().apply { packageName = chrome; nonLocalizedLabel = "Chrome" }
        })
        ShadowContentResolver.registerProviderInternal("$chrome.AutofillThirdPartyModeContentProvider", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf("autofill_third_party_state")).apply { addRow(arrayOf(1)) }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        openSettings()
        tap(R.string.settings_autofill)
        until { shown(s(R.string.autofill_chrome_ready)) }
        tap(R.string.autofill_offer_save)
        until { !prefs().offerSave }
    }
}
