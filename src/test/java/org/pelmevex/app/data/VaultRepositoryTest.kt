/*
 * Exercises VaultRepository against a real file in the app's files folder: create, add, edit,
 * delete, search, lock, unlock, key-file unlock, CSV import and idle locking, plus the settings
 * store. Persistence is shown by opening a second VaultRepository on the same file and unlocking
 * it, so the asserts read what was written rather than what one object holds in memory. Tests that
 * change settings through Prefs put HisnSettings() back at their end, because that store outlives
 * any one repository.
 */
package org.pelmevex.app.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pelmevex.app.kdbx.Entry
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class VaultRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val file = File(context.filesDir, "test.kdbx")

    /**
     * The password is derived from the title, so "Mail" gets "pw-Mail".
     */
    private fun entry(title: String, user: String) = Entry().apply {
        set("Title", title, false); set("UserName", user, false); set("Password", "pw-$title", true)
    }

    /**
     * Unwraps the failure's VaultError; a successful result or another exception type makes the
     * cast throw and fails the test.
     */
    private fun error(result: Result<*>) = (result.exceptionOrNull() as VaultException).error

    @Test
    fun vaultLifecycleIsWrittenToTheFile() = runBlocking {
        val repo = VaultRepository(context, file)
        assertEquals(VaultState.NoDatabase, repo.status.value.state)
        repo.create("Home", "secret").getOrThrow()
        repo.addEntry(entry("Mail", "ann")).getOrThrow()
        repo.addEntry(entry("Bank", "bob")).getOrThrow()
        // Lowercase "mail" finds the title Mail, so search ignores case; the change is made on a
        // copy and handed to updateEntry.
        val edited = repo.search("mail", false).single().copy().apply { set("UserName", "anna", false) }
        repo.updateEntry(edited).getOrThrow()
        // "bob" finds Bank through its user name.
        repo.deleteEntry(repo.search("bob", false).single().uuid).getOrThrow()
        assertEquals(listOf("Mail"), repo.entries().map { it.title })
        // Bank has left entries(), yet search still finds it when its second argument is true.
        assertEquals(listOf("Bank"), repo.search("bank", true).map { it.title })

        repo.lock()
        assertEquals(VaultState.Locked, repo.status.value.state)
        // A wrong password is reported as InvalidCredentials, not as some general failure.
        assertEquals(VaultError.InvalidCredentials, error(repo.unlock("wrong", null)))

        // A new repository on the same file sees only what was written to it.
        val fresh = VaultRepository(context, file)
        fresh.unlock("secret", null).getOrThrow()
        val mail = fresh.entries().single()
        assertEquals("anna", mail.username)
        // The edit kept the earlier user name as a single history entry.
        assertEquals("ann", mail.history.single().username)
        assertEquals(emptyList<Entry>(), fresh.search("bank", false))
        assertEquals(1, fresh.search("bank", true).size)
    }

    @Test
    fun unlocksWithPasswordAndKeyFile() = runBlocking {
        val repo = VaultRepository(context, file)
        // Puts the bytes of an existing vault from the test resources in place as the repository's
        // file.
        repo.replaceWith(javaClass.getResourceAsStream("/kdbx/kx-key.kdbx")!!.readBytes()).getOrThrow()
        val keyFile = javaClass.getResourceAsStream("/kdbx/kx.keyx")!!.readBytes()
        // The password alone is refused; this vault also needs its key file.
        assertEquals(VaultError.InvalidCredentials, error(repo.unlock("pwkey", null)))
        repo.unlock("pwkey", keyFile).getOrThrow()
        assertEquals(VaultState.Unlocked, repo.status.value.state)
        assertTrue(repo.entries().isNotEmpty())
    }

    @Test
    fun importsCsvRecordsIntoOneGroupAndALockMeanwhileKeepsTheFileOpen() = runBlocking {
        val repo = VaultRepository(context, file)
        repo.create("Home", "secret").getOrThrow()
        // The Bank password keeps its leading and trailing spaces and its inner quote, as the last
        // assert checks.
        val parsed = CsvPasswords.parse("name,url,username,password\nBank,,bob, p\"2 \nMail,https://mail.example,ann,p1\n")
        // The vault locks while the change is under way, as its records are read.
        val locking = object : AbstractList<CsvPasswords.Record>() {
            override val size get() = parsed.records.size
            // Each record read calls lock(), so the vault locks while the import is running.
            override fun get(index: Int) = parsed.records[index].also { repo.lock() }
        }
        // Both records are counted as imported despite the locks.
        assertEquals(2, repo.importCsv(locking, "Imported").getOrThrow())
        val fresh = VaultRepository(context, file)
        fresh.unlock("secret", null).getOrThrow()
        // Read back from the file, the entries come out as Bank, then Mail.
        assertEquals(listOf("Bank" to " p\"2 ", "Mail" to "p1"), fresh.entries().map { it.title to it.password })
    }

    @Test
    fun locksWhenIdleForTheSetTimeOnly() = runBlocking {
        // Auto-lock after 30 s idle, set before the repository exists.
        Prefs.updateSettings(context) { it.copy(autoLockSeconds = 30) }
        val repo = VaultRepository(context, file)
        repo.create("Home", "secret").getOrThrow()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        // Activity at 20 s restarts the idle count.
        repo.noteActivity()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        repo.lockIfIdle()
        // Only 20 s idle since the activity, under 30, so it stays unlocked.
        assertEquals(VaultState.Unlocked, repo.status.value.state)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        repo.lockIfIdle()
        // 11 s more makes 31 s idle, past 30, so lockIfIdle locks.
        assertEquals(VaultState.Locked, repo.status.value.state)
        Prefs.updateSettings(context) { HisnSettings() }
    }

    @Test
    fun settingsSurviveANewStore() = runBlocking {
        Prefs.updateSettings(context) { it.copy(theme = ThemeMode.Dark, clipboardClearSeconds = 10) }
        // The store's file (under the data folder of whichever test first used the store), opened by a
        // second store as a new process would.
        val stored = File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("robolectric") }!!
            .flatMap { it.walk().filter { f -> f.name == "hisn_settings.preferences_pb" }.toList() }
            .maxBy { it.lastModified() }
        // Opens a copy, since DataStore refuses two active stores on one file in the same process.
        val copy = File(context.filesDir, "copy.preferences_pb")
        stored.copyTo(copy, true)
        val store = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO)) { copy }
        val read = store.data.first()
        // The theme is stored by name, and the clipboard time as a number under
        // clipboard_clear_seconds.
        assertEquals("Dark", read.asMap().entries.single { it.key.name == "theme" }.value)
        assertEquals(10, read.asMap().entries.single { it.key.name == "clipboard_clear_seconds" }.value)
        Prefs.updateSettings(context) { HisnSettings() }
    }
}
