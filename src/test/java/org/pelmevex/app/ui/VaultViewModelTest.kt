package org.pelmevex.app.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pelmevex.app.R
import org.pelmevex.app.data.HisnSettings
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
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun settings(transform: (HisnSettings) -> HisnSettings) {
        val wanted = transform(HisnSettings())
        runBlocking { Prefs.updateSettings(app) { wanted } }
        until { vm.settings.value == wanted }
    }

    private fun createVault() {
        var done = false
        vm.create("Home", "pw") { done = true }
        until { done }
    }

    private fun unlock(password: String = "pw", keyFile: Uri? = null) {
        vm.unlock(password, keyFile)
        until { !vm.busy.value }
    }

    @Test
    fun locksWhenIdleAndOnLeavingWithImmediately() {
        settings { it.copy(autoLockSeconds = 30) }
        createVault()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        until { vm.status.value.state == VaultState.Locked }

        settings { it.copy(autoLockSeconds = 0) }
        unlock()
        vm.onBackground()
        assertEquals(VaultState.Locked, vm.status.value.state)
    }

    @Test
    fun unlockErrorsNameTheirCause() {
        createVault()
        val vault = vm.repo.file.readBytes()
        val picked = File(app.cacheDir, "picked.kdbx")
        picked.writeBytes(vault.copyOf(vault.size - 40))
        vm.openDatabase(Uri.fromFile(picked))
        until { !vm.busy.value }
        unlock()
        assertEquals(R.string.error_corrupt_file, vm.unlockError.value)
        unlock(keyFile = Uri.fromFile(File(app.cacheDir, "missing.key")))
        assertEquals(R.string.error_file_not_found, vm.unlockError.value)
    }
}
