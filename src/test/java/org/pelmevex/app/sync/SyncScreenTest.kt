/*
 * Goes through the create-vault form on MainActivity, then opens the sync screen and checks that
 * its title and three action slots are shown. Each step drives the real screens, with text looked
 * up from string resources, so a renamed or missing string fails the test.
 */
package org.pelmevex.app.sync

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelmevex.app.MainActivity
import org.pelmevex.app.R
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int) = rule.activity.getString(id)
    private fun node(id: Int) = rule.onNodeWithText(s(id))

    @Test
    fun syncScreenShowsItsSlots() {
        node(R.string.gate_enter).performClick()
        node(R.string.action_create_vault).performClick()
        node(R.string.create_name_label).performTextReplacement("Home")
        node(R.string.label_master_password).performTextReplacement("pw")
        node(R.string.create_confirm_label).performTextReplacement("pw")
        node(R.string.create_button).performClick()
        // Waits up to 20 s, because the empty-list title only appears once creation has finished.
        rule.waitUntil(20_000) { rule.onAllNodesWithText(s(R.string.list_empty_title)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(s(R.string.action_sync)).performClick()
        node(R.string.sync_title).assertIsDisplayed()
        // Each slot is scrolled into view before the check, so the result does not depend on the
        // screen's height.
        listOf(R.string.sync_pair_action, R.string.sync_export, R.string.sync_import).forEach { node(it).performScrollTo().assertIsDisplayed() }
    }
}
