package org.pelmevex.app.kdbx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class KdbxTest {
    private fun res(name: String) = javaClass.getResourceAsStream("/kdbx/$name")!!.readBytes()
    private fun open(name: String, pw: String, keyFile: String? = null) =
        Kdbx.read(res(name), Kdbx.compositeKey(pw, keyFile?.let { res(it) }))
    private fun text(db: KdbxDatabase, e: Entry, i: Int = 0) = String(db.binaryFor(e.attachments[i].ref)!!)

    @Test
    fun opensKdbx4WithPassword() {
        val db = open("kx-pw.kdbx", "pwkx")
        assertEquals(KdbxParams.Kdf.AesKdf, db.params.kdf)
        val shop = db.root.groups.single { it.name == "Web" }.entries.single()
        assertEquals(listOf("Shop", "bob", "hunter2", "line1\nline2"), listOf(shop.title, shop.username, shop.password, shop.notes))
        assertTrue(shop.fields["Secret Q"]!!.protected)
        assertEquals("blue", shop["Secret Q"])
        assertEquals("hello-kx\n", text(db, shop))
        assertEquals("old", shop.history.first().password)
        assertEquals("{PASSWORD}", shop.autoType.associations.single().sequence)
        assertTrue(shop.times.expires)
        assertEquals(1704164645L, shop.times.creationTime)
    }

    @Test
    fun opensKdbx4WithPasswordAndXmlKeyFile() {
        val db = open("kx-key.kdbx", "pwkey", "kx.keyx")
        assertEquals(KdbxParams.Cipher.ChaCha20 to KdbxParams.Kdf.Argon2id, db.params.cipher to db.params.kdf)
        assertEquals("blue", db.allEntries().single()["Secret Q"])
    }

    @Test
    fun opensKdbx31() {
        val db = open("py31.kdbx", "pw31")
        assertEquals(3 to 1, db.params.major to db.params.minor)
        val mail = db.allEntries().single()
        assertEquals("secret2", mail.password)
        assertEquals("secret", mail.history.single().password)
        assertTrue(mail.fields["PIN"]!!.protected)
        assertEquals("1234", mail["PIN"])
        assertEquals("hello 3.1", text(db, mail))
    }

    /** Each format version goes through its own writer path; everything read must come back. */
    @Test
    fun writtenVaultsReadBackWithNothingLost() {
        for ((name, pw) in listOf("kx-pw.kdbx" to "pwkx", "py31.kdbx" to "pw31")) {
            val key = Kdbx.compositeKey(pw, null)
            val db = Kdbx.read(res(name), key)
            val written = Kdbx.write(db, key)
            val back = Kdbx.read(written, key)
            assertEquals(db.params, back.params)
            assertEquals(dump(db), dump(back))
            assertEquals(db.meta.databaseName, back.meta.databaseName)
            assertEquals(db.recycleBin?.uuid, back.recycleBin?.uuid)
        }
    }

    private fun dump(db: KdbxDatabase): List<String> = db.root.allGroups().map { g ->
        g.uuid.toString() + g.name + g.times + g.entries.joinToString { e ->
            (listOf(e) + e.history).joinToString { v ->
                v.uuid.toString() + v.fields.map { (k, f) -> "$k=${f.value}/${f.protected}" } + v.times + v.autoType +
                    v.attachments.map { it.name + String(db.binaryFor(it.ref)!!) } + v.extra.size
            }
        }
    }

    @Test
    fun newVaultIsKdbx4AndKeepsItsRecycleBin() {
        val db = KdbxDatabase.create("Home")
        val e = Entry().apply { set("Title", "a", false) }
        e.attachments.add(Attachment("f.txt", db.addBinary("data".toByteArray())))
        db.root.entries.add(e)
        db.moveToRecycleBin(e)
        val bin = db.recycleBin!!
        assertSame(bin, db.parentOf(e))
        val key = Kdbx.compositeKey("pw", null)
        val back = Kdbx.read(Kdbx.write(db, key), key)
        assertEquals(4 to 0, back.params.major to back.params.minor)
        assertEquals("Home", back.root.name)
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
            expect<KdbxInvalidKeyException>(data, Kdbx.compositeKey("wrong", null))
            val corrupt = data.copyOf().also { it[it.size - 40] = (it[it.size - 40] + 1).toByte() }
            expect<KdbxException>(corrupt, Kdbx.compositeKey(pw, null))
            val v5 = data.copyOf().also { it[10] = 5 }
            expect<KdbxUnsupportedVersionException>(v5, Kdbx.compositeKey(pw, null))
        }
        expect<KdbxUnsupportedVersionException>("not a vault".toByteArray(), ByteArray(32))
    }

    private inline fun <reified T : KdbxException> expect(data: ByteArray, key: ByteArray) {
        try {
            Kdbx.read(data, key)
            fail("no exception")
        } catch (e: KdbxException) {
            assertEquals(T::class, e::class)
        }
    }

    @Test
    fun keyFileForms() {
        val raw = ByteArray(32) { it.toByte() }
        val hex = raw.joinToString("") { "%02x".format(it) }
        fun key(file: String) = Kdbx.compositeKey(null, file.toByteArray()).toList()
        val v1 = "<KeyFile><Meta><Version>1.00</Version></Meta><Key><Data>${base64Encode(raw)}</Data></Key></KeyFile>"
        assertEquals(Kdbx.compositeKey(null, raw).toList(), key(v1))
        assertEquals(key(v1), key(hex))
        assertEquals(Crypto.sha256(Crypto.sha256("other".toByteArray())).toList(), key("other"))
        val v2 = "<KeyFile><Meta><Version>2.0</Version></Meta><Key><Data Hash=\"00000000\">$hex</Data></Key></KeyFile>"
        try {
            key(v2)
            fail("hash mismatch accepted")
        } catch (e: KdbxException) {
            assertFalse(e is KdbxInvalidKeyException)
        }
    }
}
