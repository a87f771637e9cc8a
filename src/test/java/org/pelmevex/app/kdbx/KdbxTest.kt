/*
 * Tests the Kdbx reader and writer on vault files from the test resources and on a new database:
 * round trips, errors for a wrong key, damaged data and unknown versions, and the forms a key file
 * may take. roundTrip writes a database, reads it back, then compares params and a dump of groups,
 * entries, history, fields, times, auto-type and attachment contents, so anything lost on the way
 * fails.
 */
package org.pelmevex.app.kdbx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class KdbxTest {
    private fun res(name: String) = javaClass.getResourceAsStream("/kdbx/$name")!!.readBytes()
    /**
     * Only for an entry with exactly one attachment; gives its bytes as text.
     */
    private fun text(db: KdbxDatabase, e: Entry) = String(db.binaryFor(e.attachments.single().ref)!!)

    /** Writes [db] and reads it back with nothing lost; returns the copy read back. */
    private fun roundTrip(db: KdbxDatabase, pw: String): KdbxDatabase {
        val back = open(Kdbx.write(db, Kdbx.compositeKey(pw, null)), pw)
        assertEquals(db.params, back.params)
        assertEquals(dump(db), dump(back))
        return back
    }

    /**
     * Each entry's history comes before the entry itself, and only the size of extra is compared,
     * not its contents.
     */
    private fun dump(db: KdbxDatabase) = listOf(db.meta.databaseName, db.recycleBin?.uuid) + db.root.allGroups().map { g ->
        g.uuid.toString() + g.name + g.times + g.entries.flatMap { it.history + it }.map { v ->
            v.uuid.toString() + v.fields.mapValues { (_, f) -> f.value + f.protected } + v.times + v.autoType +
                v.attachments.map { it.name + String(db.binaryFor(it.ref)!!) } + v.extra.size
        }
    }

    /** 4.x and 3.1 each take their own paths (VaultRepositoryTest opens an Argon2id, ChaCha20 vault with a key file). */
    @Test
    fun readsAndWritesKdbx4And31() {
        // Each file is read and then round-tripped, so the asserts below check the copy that
        // Kdbx.write produced.
        val kx = roundTrip(open(res("kx-pw.kdbx"), "pwkx"), "pwkx")
        assertEquals(KdbxParams.Kdf.AesKdf, kx.params.kdf)
        val shop = kx.root.groups.single { it.name == "Web" }.entries.single()
        assertEquals(listOf("Shop", "bob", "hunter2", "line1\nline2"), listOf(shop.title, shop.username, shop.password, shop.notes))
        assertTrue(shop.fields["Secret Q"]!!.protected)
        assertEquals("old", shop.history.first().password)
        assertEquals("hello-kx\n", text(kx, shop))
        assertEquals("{PASSWORD}", shop.autoType.associations.single().sequence)
        assertEquals(1704164645L to true, shop.times.creationTime to shop.times.expires)

        val py = roundTrip(open(res("py31.kdbx"), "pw31"), "pw31")
        val mail = py.allEntries().single()
        // The py31 file reads as major version 3, and its one entry has one history entry.
        assertEquals(3 to "secret", py.params.major to mail.history.single().password)
        assertEquals("1234", mail["PIN"])
        assertEquals("hello 3.1", text(py, mail))
    }

    @Test
    fun newVaultIsKdbx4AndKeepsItsRecycleBin() {
        val db = KdbxDatabase.create("Home")
        db.root.notes = "a\u000Bb"
        val e = Entry()
        e.attachments.add(Attachment("f.txt", db.addBinary("data".toByteArray())))
        db.root.entries.add(e)
        // The first delete moves e into the recycle bin instead of removing it.
        db.moveToRecycleBin(e)
        assertSame(db.recycleBin, db.parentOf(e))
        val back = roundTrip(db, "pw")
        assertEquals(listOf(4, 0, "Home", "ab"), listOf(back.params.major, back.params.minor, back.root.name, back.root.notes))
        assertEquals("data", text(back, back.recycleBin!!.entries.single()))
        // A second delete from the bin is final and leaves a tombstone.
        db.moveToRecycleBin(e)
        assertNull(db.findEntry(e.uuid))
        assertEquals(e.uuid, db.deletedObjects.single().uuid)
    }

    @Test
    fun wrongKeyCorruptAndUnsupportedAreDistinct() {
        for ((name, pw) in listOf("kx-pw.kdbx" to "pwkx", "py31.kdbx" to "pw31")) {
            val data = res(name)
            expect<KdbxInvalidKeyException> { open(data, "wrong") }
            // Changing one byte near the end gives a plain KdbxException, damaged data rather than
            // a wrong key.
            expect<KdbxException> { open(data.copyOf().also { it[it.size - 40]++ }, pw) }
            // Overwriting byte 10 is reported as an unsupported version, not as damage.
            expect<KdbxUnsupportedVersionException> { open(data.copyOf().also { it[10] = 5 }, pw) }
            // The cipher UUID's first byte, past field 2's id and size (u32 in 4.x, u16 in 3.1).
            expect<KdbxUnsupportedVersionException> { open(data.copyOf().also { it[it[10] * 2 + 9]++ }, pw) }
        }
        // Text that is no vault at all also counts as an unsupported version.
        expect<KdbxUnsupportedVersionException> { open("not a vault".toByteArray(), "pw") }
    }

    private fun open(data: ByteArray, pw: String) = Kdbx.read(data, Kdbx.compositeKey(pw, null))

    /** [block] throws exactly a [T]. */
    private inline fun <reified T : KdbxException> expect(block: () -> Unit) {
        // fail() throws an AssertionError, which is not a KdbxException, so it escapes the catch;
        // the class compare is exact, so a subclass of T does not match.
        try {
            block()
            fail()
        } catch (e: KdbxException) {
            assertEquals(T::class, e::class)
        }
    }

    @Test
    fun keyFileForms() {
        // The bytes 0 to 31.
        val raw = ByteArray(32) { it.toByte() }
        val hex = raw.joinToString("") { "%02x".format(it) }
        // The composite key built from a key file alone, the file given as text.
        fun key(file: String) = Kdbx.compositeKey(null, file.toByteArray()).toList()
        fun xml(version: String, data: String) = "<KeyFile><Meta><Version>$version</Version></Meta><Key>$data</Key></KeyFile>"
        val v1 = xml("1.00", "<Data>${base64Encode(raw)}</Data>")
        // A version 1.00 XML file with Base64 data gives the same key as the raw 32 bytes, and the
        // 64-character hex text gives the same key again.
        assertEquals(Kdbx.compositeKey(null, raw).toList(), key(v1))
        assertEquals(key(v1), key(hex))
        // Any other content is hashed: the expected key is SHA-256 of the SHA-256 of the file's
        // bytes.
        assertEquals(Crypto.sha256(Crypto.sha256("other".toByteArray())).toList(), key("other"))
        // A version 2.0 file whose Hash attribute does not agree with its data is refused.
        expect<KdbxException> { key(xml("2.0", "<Data Hash='00000000'>$hex</Data>")) }
    }
}
