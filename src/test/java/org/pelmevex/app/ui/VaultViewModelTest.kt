/*
 * Checks that a vault created under a 30-second auto-lock setting reaches the Locked state once
 * the main looper's clock passes that limit. The helper `until` bridges real and Robolectric time:
 * it drains posted main-looper tasks, then re-checks its condition. The test saves the setting
 * first, then waits for both the creation callback and the view model's copy of the setting, and
 * only then advances the clock.
 */
package org.pelmevex.app.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.pelmevex.app.data.Prefs
import org.pelmevex.app.data.VaultState
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VaultViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = VaultViewModel(app)

    /** Real-time wait: the vault's work runs on Dispatchers.IO. */
    private fun until(condition: () -> Boolean) {
        // 1000 tries with 20 ms sleeps give roughly 20 seconds of real time before "timed out";
        // each try first runs pending main-looper tasks so results posted there become visible.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun locksWhenIdle() {
        runBlocking { Prefs.updateSettings(app) { it.copy(autoLockSeconds = 30) } }
        var created = false
        vm.create("Home", "pw") { created = true }
        // Advancing the clock before the view model has picked up the 30-second setting could
        // measure idleness against a different limit.
        until { created && vm.settings.value.autoLockSeconds == 30 }
        // 31 seconds moves the looper clock one second past the configured limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        until { vm.status.value.state == VaultState.Locked }
    }
}
