package org.pelmevex.app.ui

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelmevex.app.MainActivity
import org.pelmevex.app.R
import org.pelmevex.app.waitInRealTime
import org.pelmevex.app.data.HisnSettings
import org.pelmevex.app.data.Prefs
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.kdbx.Totp
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Welcome, create, unlock, lock, list and search, detail and edit, as a user runs them, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that every button of a screen is on it.
@Config(qualifiers = "w400dp-h900dp")
class VaultScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun s(id: Int) = app.getString(id)
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(id: Int) = waitFor(s(id))
    private fun waitFor(text: String) = until { shown(text) }

    private fun until(condition: () -> Boolean) = rule.waitInRealTime(condition)
    private fun click(id: Int) = rule.onNodeWithText(s(id)).performClick()
    // Not a touch: the snack bar may lie over the button.
    private fun tap(description: Int) = rule.onNodeWithContentDescription(s(description)).performSemanticsAction(SemanticsActions.OnClick)
    private fun type(label: Int, text: String) = rule.onNodeWithText(s(label)).performTextReplacement(text)

    private fun unlock(password: String) {
        type(R.string.unlock_password_label, password)
        click(R.string.unlock_button)
    }

    /** Saves the edit screen, then waits until it has gone. */
    private fun save(title: Int) {
        tap(R.string.action_save)
        until { !shown(s(title)) }
    }

    @Test
    fun createEditSearchCopyDeleteLockAndReopen() {
        runBlocking { Prefs.updateSettings(app) { HisnSettings(clipboardClearSeconds = 5, searchIncludesRecycleBin = true) } }
        click(R.string.gate_enter)
        click(R.string.action_create_vault)
        click(R.string.create_button)
        waitFor(R.string.create_name_empty)
        type(R.string.create_name_label, "Home")
        click(R.string.create_button)
        waitFor(R.string.create_password_empty)
        type(R.string.label_master_password, "pw1")
        type(R.string.create_confirm_label, "pw2")
        click(R.string.create_button)
        waitFor(R.string.create_mismatch)
        type(R.string.create_confirm_label, "pw1")
        click(R.string.create_button)
        waitFor(R.string.list_empty_title)

        val otp = Entry().apply { set("otp", "JBSWY3DPEHPK3PXP", true) }
        for ((title, secret) in listOf("Mail" to otp["otp"], "Bank" to "")) {
            tap(R.string.action_new_entry)
            type(R.string.label_title, title)
            type(R.string.label_password, "pw-$title")
            type(R.string.label_totp_secret, secret)
            save(R.string.edit_title_new)
        }

        // Edit, then the detail: masked password, copy, clipboard cleared after the set time, TOTP.
        rule.onNodeWithText("Mail").performClick()
        tap(R.string.action_edit)
        // Typing counts as activity: typed 40 s apart, the edit outlives the 60 s auto-lock.
        for (name in listOf("ann", "anna")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
            type(R.string.label_username, name)
        }
        save(R.string.edit_title_existing)
        waitFor("anna")
        assertFalse(shown("pw-Mail"))
        tap(R.string.action_reveal_password)
        waitFor("pw-Mail")
        tap(R.string.action_copy_password)
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("pw-Mail", clipboard.primaryClip!!.getItemAt(0).text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(clipboard.hasPrimaryClip())
        until { shown(Totp.codeFor(otp)!!.value) }

        // The screen turning off locks (here on the detail screen); a wrong password, then unlock.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor("Home")
        unlock("wrong")
        waitFor(R.string.unlock_wrong_credentials)
        unlock("pw1")

        // Search, delete to the recycle bin (where the search still finds it), then for good (leaving no result).
        waitFor("Bank")
        rule.onNode(hasSetTextAction()).performTextReplacement("BANK")
        until { !shown("Mail") }
        for ((warning, done) in listOf(R.string.entry_delete_message to R.string.entry_moved_to_recycle_bin,
                R.string.entry_delete_permanent_message to R.string.msg_entry_deleted)) {
            rule.onNodeWithText("Bank").performClick()
            tap(R.string.action_delete)
            waitFor(warning)
            click(R.string.action_delete)
            // Messages wait for those before them, four seconds each on the composition's clock.
            until { shown(s(done)).also { if (!it) rule.mainClock.advanceTimeBy(1000) } }
        }
        waitFor(R.string.search_no_results_title)

        // Left with Back, the vault locks as the screen turns off: a fresh activity starts on unlock
        // (onboarded) and shows the saved state, read from the file.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.activityRule.scenario.close()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        val fresh = ActivityScenario.launch(MainActivity::class.java)
        unlock("pw1")
        waitFor("anna")
        assertFalse(shown("Bank"))

        // Another file from storage replaces the vault after the dialog; this one is no vault.
        tap(R.string.action_lock)
        click(R.string.action_open_other_database)
        val other = File(app.cacheDir, "other.kdbx").apply { writeText("not a vault") }
        fresh.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(other)))
        }
        click(R.string.action_continue)
        waitFor(R.string.unlock_unnamed_database)
        click(R.string.unlock_button)
        waitFor(R.string.error_unsupported_version)
    }
}
