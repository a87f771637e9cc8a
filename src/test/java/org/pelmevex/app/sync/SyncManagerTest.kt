package org.pelmevex.app.sync

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pelmevex.app.data.VaultException
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.kdbx.Kdbx
import org.pelmevex.app.kdbx.KdbxMerge
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun file(name: String) = File(context.filesDir, name)
    private fun entry(title: String) = Entry().apply { set("Title", title, false); set("UserName", "ann", false) }

    private suspend fun vault(name: String, vararg titles: String) = VaultRepository(context, file(name)).apply {
        create(name, "pw").getOrThrow()
        titles.forEach { addEntry(entry(it)).getOrThrow() }
    }

    private suspend fun titles(name: String) =
        VaultRepository(context, file(name)).apply { unlock("pw", null).getOrThrow() }.entries().map { it.title }

    @Test
    fun exportWritesAFileThatOpensWithTheMasterPassword() = runBlocking {
        val sync = SyncManager(context, vault("a", "Mail"), file("sa"))
        val uri = Uri.parse("content://documents/backup.kdbx")
        val out = ByteArrayOutputStream().also { shadowOf(context.contentResolver).registerOutputStream(uri, it) }
        sync.export(uri).getOrThrow()
        val db = Kdbx.read(out.toByteArray(), Kdbx.compositeKey("pw", null))
        assertEquals(listOf("Mail"), db.allEntries().map { it.title })
    }

    @Test
    fun importMergesANewEntryAndTheNewerEdit() = runBlocking {
        val a = vault("a", "Mail")
        file("a").copyTo(file("b"))
        val b = VaultRepository(context, file("b")).apply { unlock("pw", null).getOrThrow() }
        Thread.sleep(1000) // times are in seconds: the copy's edit must be newer
        b.updateEntry(b.entries().single().copy().apply { set("UserName", "anna", false) }).getOrThrow()
        b.addEntry(entry("Bank")).getOrThrow()

        val sync = SyncManager(context, a, file("sa"))
        assertEquals(KdbxMerge.MergeResult(1, 1), sync.import(Uri.fromFile(file("b"))).getOrThrow())
        val mail = a.entries().single { it.title == "Mail" }
        assertEquals("anna" to listOf("ann"), mail.username to mail.history.map { it.username })
        // A vault under another master password cannot be opened with this one's key.
        VaultRepository(context, file("c")).create("c", "other").getOrThrow()
        assertTrue(sync.import(Uri.fromFile(file("c"))).exceptionOrNull() is VaultException)
    }

    @Test
    fun pairedDevicesSyncToTheUnionAndForget() = runBlocking {
        val server = SyncManager(context, vault("a", "Mail"), file("sa"))
        val client = SyncManager(context, vault("b", "Bank"), file("sb"))
        assertTrue(server.startServer(InetAddress.getLoopbackAddress().hostAddress))
        val code = server.code.value!!
        assertTrue(client.pair(code.replaceRange(20, 21, if (code[20] == 'A') "B" else "A")).isFailure) // wrong secret
        val device = client.pair(code).getOrThrow()
        assertEquals(device.fingerprint, server.devices.value.single().fingerprint)

        assertEquals(KdbxMerge.MergeResult(1, 0), client.sync(device).getOrThrow())
        server.stopServer()
        assertEquals(listOf("Bank", "Mail"), titles("a"))
        assertEquals(listOf("Bank", "Mail"), titles("b"))

        client.forget(device)
        assertEquals(emptyList<SyncManager.Device>(), SyncManager(context, vault("c"), file("sb")).devices.value)
        assertEquals(1, SyncManager(context, vault("d"), file("sa")).devices.value.size)
    }
}
