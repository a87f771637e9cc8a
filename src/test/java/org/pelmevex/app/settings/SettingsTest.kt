/*
 * Runs the settings screen of MainActivity under Robolectric with native graphics and a tall
 * window, and checks that each setting is saved through Prefs and changes what the app does:
 * window flags, theme colour, search scope and clipboard clearing. It also feeds CSV files to the
 * import flow through a made-up activity result, and sets up a Chrome package and a cursor to
 * answer the autofill screen's query. Taps go through tap, which waits for the node and steps the
 * composition clock; reset puts default HisnSettings back after every test.
 */
package org.pelmevex.app.settings

import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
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
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.ui.VaultViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // The screens' repository (VaultRepository.shared may hand a test another one).
    private val repo get() = ViewModelProvider(rule.activity)[VaultViewModel::class.java].repo

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * substring = true, so text inside a longer formatted message still matches.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 5000 ms, letting the UI go idle before each check.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); check() }
    /**
     * The settings as stored, blocking until the first value arrives.
     */
    private fun prefs() = runBlocking { Prefs.settings(app).first() }

    /** Waits for the node and taps it; without a clock step between taps, the next one is lost. */
    private fun tap(what: Any, byDescription: Boolean = false) {
        // what is either a string resource id or literal text; anything else fails the cast.
        val text = if (what is Int) s(what) else what as String
        val node = if (byDescription) hasContentDescription(text) else hasText(text)
        until { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.mainClock.advanceTimeBy(1000)
        rule.onNode(node).performClick()
        rule.waitForIdle()
    }

    /** From the welcome screen through a new vault to settings. */
    private fun openSettings() {
        tap(R.string.gate_enter)
        // The vault is created through the repository directly, after the gate, instead of by
        // filling in the form.
        runBlocking { repo.create("V", "pw").getOrThrow() }
        tap(R.string.action_settings, byDescription = true)
    }

    @After
    fun reset() = runBlocking { Prefs.updateSettings(app) { HisnSettings() } }

    @Test
    fun eachSettingPersistsAndActs() {
        openSettings()
        // Only a search that includes the recycle bin finds it.
        val old = Entry().apply { set("Title", "Old", false); set("UserName", "bob", false); set("Password", "pw-Old", true) }
        // Old ends up in the recycle bin, so later only a search that covers the bin finds it.
        runBlocking { repo.addEntry(old).getOrThrow(); repo.deleteEntry(old.uuid).getOrThrow() }
        // Each tap toggles or picks one setting; the expected HisnSettings below gathers all the
        // changes.
        tap(R.string.settings_autolock); tap(R.string.settings_autolock_never)
        tap(R.string.settings_lock_on_screen_off)
        tap(R.string.settings_clipboard_timeout); tap(R.string.clipboard_10)
        tap(R.string.settings_hide_passwords)
        tap(R.string.settings_search_recycle_bin)
        tap(R.string.settings_theme); tap(R.string.theme_dark)
        tap(R.string.settings_block_screenshots)
        // until polls until the stored settings equal the whole expected value.
        until { prefs() == HisnSettings(-1, false, 10, false, true, ThemeMode.Dark, searchIncludesRecycleBin = true) }

        // After recreation the settings must take effect from storage, not only at the moment they
        // were changed.
        rule.activityRule.scenario.recreate()
        // FLAG_SECURE on the window is what blocks screenshots.
        until { rule.activity.window.attributes.flags and FLAG_SECURE != 0 }
        // A pixel near the bottom of the 2000 dp screen must show the dark background colour.
        assertEquals(app.getColor(R.color.hisn_bg_dark), rule.onRoot().captureToImage().asAndroidBitmap().getPixel(1, 1990))

        tap(R.string.action_back, byDescription = true)
        rule.onNode(hasSetTextAction()).performTextInput("bob")
        tap("Old")
        until { shown("pw-Old") }
        tap(R.string.action_copy_password, byDescription = true)
        val clip = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("pw-Old", clip.primaryClip!!.getItemAt(0).text.toString())
        // Ten seconds on the main looper equals the clipboard time picked above, after which the
        // clip is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(null, clip.primaryClip)
    }

    @Test
    fun csvImportPreviewsThenAddsTheEntries() {
        openSettings()
        // Writes the CSV to a file and answers the picker that the import button started with that
        // file's Uri.
        fun pick(csv: String) {
            val file = File(app.cacheDir, "pick.csv").apply { writeText(csv) }
            tap(R.string.settings_import_csv)
            shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        }
        // Columns title and notes match no known layout.
        pick("title,notes\nx,y\n")
        until { shown(s(R.string.csv_import_unrecognised)) }
        pick("name,username,password,folder\nMail,ann,p1,\nBank,bob,,\n,,,Work\n")
        // Two rows have a name and are kept, Bank despite its empty password; the row with only a
        // folder is skipped.
        until { shown(s(R.string.csv_preview_body, 2, 1)) && shown(s(R.string.csv_preview_skipped, 1)) }
        tap(R.string.action_import)
        until { shown(s(R.string.csv_import_done, 2)) }
        // Unlocking reads the file again.
        repo.lock()
        runBlocking { repo.unlock("pw", null).getOrThrow() }
        // The entries come back as Bank, Mail, not in the file's order.
        assertEquals(listOf("Bank", "Mail"), repo.entries().map { it.title })
    }

    @Test
    fun autofillScreenShowsChromesMode() {
        // Registering the package makes Chrome look installed.
        shadowOf(app.packageManager).addPackage("com.android.chrome")
        // Chrome reports its third-party mode as on.
        val state = RoboCursor()
        state.setColumnNames(listOf("autofill_third_party_state"))
        state.setResults(arrayOf(arrayOf(1)))
        // Content queries now get this cursor, including the one for Chrome's state.
        shadowOf(app.contentResolver).setCursor(state)
        openSettings()
        tap(R.string.settings_autofill)
        until { shown(s(R.string.autofill_chrome_ready)) }
        tap(R.string.autofill_offer_save)
        // Tapping offer-save turns it off in the stored settings.
        until { !prefs().offerSave }
    }
}
