package org.pelmevex.app

import androidx.compose.ui.test.junit4.ComposeTestRule

/** Waits in real time: the vault's work runs on Dispatchers.IO, outside the test clock. */
fun ComposeTestRule.waitInRealTime(condition: () -> Boolean) {
    repeat(1000) {
        waitForIdle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
