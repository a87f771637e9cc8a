/*
 * Tests SyncManager on real vault files: export to a content Uri and import from a file Uri, plus
 * pairing and syncing two managers over the loopback address. Each manager takes a context, a
 * VaultRepository and a file of its own. The tests then build new managers on the same files to
 * check what was kept there, such as the list of paired devices.
 */
package org.pelmevex.app.sync

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pelmevex.app.data.VaultException
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.kdbx.KdbxMerge
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun file(name: String) = context.filesDir.resolve(name)
    private fun entry(title: String) = Entry().apply { set("Title", title, false) }

    /**
     * A vault named after its file, with password pw and one entry.
     */
    private suspend fun vault(name: String, title: String) = VaultRepository(context, file(name)).apply {
        create(name, "pw").getOrThrow()
        addEntry(entry(title)).getOrThrow()
    }

    @Test
    fun exportedBackupMergesNewerEditAndNewEntry() = runBlocking {
        val a = vault("a", "Mail")
        val sync = SyncManager(context, a, file("sa"))
        val uri = Uri.parse("content://backup/b")
        // Writes to that Uri go into file b, so the export lands where a repository can open it.
        shadowOf(context.contentResolver).registerOutputStream(uri, file("b").outputStream())
        sync.export(uri).getOrThrow()
        // The backup opens with the same password as a.
        val b = VaultRepository(context, file("b")).apply { unlock("pw", null).getOrThrow() }
        // Without the pause, both edits could carry the same second and neither would be newer.
        Thread.sleep(1000) // times are in seconds: the copy's edit must be newer
        b.updateEntry(b.entries().single().copy().apply { set("UserName", "anna", false) }).getOrThrow()
        b.addEntry(entry("Bank")).getOrThrow()

        // Importing b brings back both the newer user name and Bank.
        assertEquals(KdbxMerge.MergeResult(1, 1), sync.import(Uri.fromFile(file("b"))).getOrThrow())
        val mail = a.entries().single { it.title == "Mail" }
        // The replaced version keeps Mail's first user name, which was empty.
        assertEquals("anna" to listOf(""), mail.username to mail.history.map { it.username })
        // A vault under another master password won't open with this one's key.
        VaultRepository(context, file("c")).create("c", "other").getOrThrow()
        // c is made with another password, so importing it fails with a VaultException instead of
        // merging.
        assertTrue(sync.import(Uri.fromFile(file("c"))).exceptionOrNull() is VaultException)
    }

    @Test
    fun pairedDevicesSyncToTheUnionAndForget() = runBlocking {
        val a = vault("a", "Mail")
        val b = vault("b", "Bank")
        val server = SyncManager(context, a, file("sa"))
        val client = SyncManager(context, b, file("sb"))
        // startServer returns whether it started listening.
        assertTrue(server.startServer(InetAddress.getLoopbackAddress()))
        val code = server.code.value!!
        // The code keeps its part up to the last colon and gets 32 zeros after it, so pairing must
        // fail.
        assertTrue(client.pair(code.replaceAfterLast(':', "0".repeat(32))).isFailure) // wrong secret
        val device = client.pair(code).getOrThrow()
        // Both sides record the same device key.
        assertEquals(device.key, server.devices.value.single().key)

        // The end of a sync doesn't bring back a device forgotten meanwhile (here, before it began).
        client.forget(device)
        // Forgetting first does not stop this sync: b still gains one entry, Mail.
        assertEquals(KdbxMerge.MergeResult(1, 0), client.sync(device).getOrThrow())
        server.stopServer()
        // Both vaults end up holding Bank and Mail.
        for (repo in listOf(a, b)) assertEquals(listOf("Bank", "Mail"), repo.entries().map { it.title })
        // New managers read the kept lists: b's is empty after forget, and a still keeps the
        // device.
        assertTrue(SyncManager(context, b, file("sb")).devices.value.isEmpty())
        assertEquals(1, SyncManager(context, a, file("sa")).devices.value.size)
    }
}
