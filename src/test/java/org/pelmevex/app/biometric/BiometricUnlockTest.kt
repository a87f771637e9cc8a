/*
 * Drives biometric unlock through MainActivity's Compose screens under Robolectric, with
 * StandInSensor as a shadow and StandInKeyStore installed as the key store. Each test first runs
 * lockedWithBiometric, which creates a vault, turns the setting on through the screens and then
 * locks. The tests answer each prompt through StandInSensor.answer and wait for visible text. The
 * repository and settings come from the activity's VaultViewModel, so they are the same objects
 * the screens use.
 */
package org.pelmevex.app.biometric

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelmevex.app.MainActivity
import org.pelmevex.app.R
import org.pelmevex.app.waitInRealTime
import org.pelmevex.app.data.VaultState
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.stubs.StandInKeyStore
import org.pelmevex.app.stubs.StandInSensor
import org.pelmevex.app.ui.VaultViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Biometric unlock, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInSensor::class], qualifiers = "w400dp-h900dp")
class BiometricUnlockTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up on each access rather than held, so it follows rule.activity; ViewModelProvider
     * hands back the activity's existing VaultViewModel.
     */
    private val vm get() = ViewModelProvider(rule.activity)[VaultViewModel::class.java]
    private val repo get() = vm.repo

    private fun text(id: Int) = rule.activity.getString(id)
    /**
     * Goes through onAllNodes, so a missing text gives false instead of a failure, which lets it
     * serve as a polling condition.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun shown(id: Int) = shown(text(id))
    private fun until(condition: () -> Boolean) = rule.waitInRealTime(condition)
    /**
     * Sends the click as a semantics action rather than a touch, so it still reaches the node when
     * something is drawn over it.
     */
    private fun tap(id: Int) = rule.onNodeWithText(text(id)).performSemanticsAction(SemanticsActions.OnClick)

    /** From the entry list: the settings' biometric switch, then the dialog's [confirm]. */
    private fun switchBiometric(confirm: Int) {
        rule.onNodeWithContentDescription(text(R.string.action_settings)).performSemanticsAction(SemanticsActions.OnClick)
        tap(R.string.settings_biometric_unlock)
        tap(confirm)
    }

    /**
     * Leaves a vault with one entry, Mail, locked with biometric unlock on; the key store is
     * installed first, before any key is made.
     */
    private fun lockedWithBiometric() {
        StandInKeyStore.install()
        runBlocking {
            repo.create("Home", "pw").getOrThrow()
            repo.addEntry(Entry().apply { set("Title", "Mail", false) }).getOrThrow()
        }
        // The repository already holds a vault here, so the gate leads on to the list that shows
        // Mail.
        tap(R.string.gate_enter)
        until { shown("Mail") }
        switchBiometric(R.string.action_enable)
        // Approves the enrol prompt; the wait below checks the stored setting as well as the
        // message.
        StandInSensor.answer(true)
        until { shown(R.string.msg_biometric_enabled) && vm.settings.value.biometricUnlock }
        rule.mainClock.advanceTimeBy(10_000) // the snack bar goes
        // Locks through the repository, not the screen; the unlock screen should then offer the
        // biometric button.
        repo.lock()
        until { shown(R.string.action_unlock_with_biometric) }
    }

    @Test
    fun turnOnUnlockAndTurnOff() {
        lockedWithBiometric()
        // A failed prompt leaves the vault locked, with its message.
        tap(R.string.action_unlock_with_biometric)
        StandInSensor.answer(false)
        until { shown(R.string.unlock_biometric_failed) }
        // Checks the state itself, so a failure message shown over an unlocked vault would not
        // pass.
        assertEquals(VaultState.Locked, repo.status.value.state)
        tap(R.string.action_unlock_with_biometric)
        StandInSensor.answer(true)
        until { shown("Mail") }

        switchBiometric(R.string.action_turn_off)
        until { shown(R.string.msg_biometric_disabled) }
        repo.lock()
        until { shown(R.string.unlock_button) }
        // shown returns at once, so this checks the button is absent once the plain unlock screen
        // is up.
        assertFalse(shown(R.string.action_unlock_with_biometric))
    }

    @Test
    fun newEnrolmentDropsTheStoredKey() {
        lockedWithBiometric()
        // Marks the one stored key invalidated, as the key store does after a new enrolment;
        // single() fails if enabling left any other number of keys.
        StandInKeyStore.keys.values.single().invalidated = true
        tap(R.string.action_unlock_with_biometric)
        until { shown(R.string.unlock_biometric_invalidated) }
        // The invalidated key is removed from the store, not merely refused.
        assertEquals(0, StandInKeyStore.keys.size)
    }
}
