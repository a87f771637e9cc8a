/*
 * Reads and writes KDBX 3.x and 4.x vault files. read parses the header items, derives a
 * transformed key from the composite key with AES-KDF or Argon2, and builds the cipher key from it
 * and the master seed. For 4.x it checks the header hash, the header HMAC and each HMAC block. It
 * then decrypts and unzips the payload and, for 3.x, checks the start bytes and removes the hashed
 * blocks; for 4.x it splits off the inner header. The XML is handed to KdbxXml together with the
 * inner stream cipher. write reverses these steps with fresh random seeds, IV and stream key.
 */
package org.pelmevex.app.kdbx

import org.pelmevex.app.kdbx.KdbxParams.Kdf
import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.util.UUID

object Kdbx {
    /**
     * The eight bytes that every file must start with. parseHeader compares them and write emits
     * them.
     */
    private val SIGNATURE = le32(0x9AA2D903.toInt()) + le32(0xB54BFB67.toInt())

    /** A second AES-KDF id found in some KDBX 4 headers. */
    private val AES_KDF_ALT = UUID.fromString("7c02bb82-79a7-4ac0-927d-114a00648238")

    /** SHA-256 over the SHA-256 of the password and the key-file key, each when given. */
    fun compositeKey(password: String?, keyFile: ByteArray?): ByteArray {
        // The password part comes first. A null part is left out entirely, while an empty password
        // is still hashed.
        val parts = ByteArrayOutputStream()
        if (password != null) parts.write(Crypto.sha256(password.toByteArray()))
        if (keyFile != null) parts.write(keyFileKey(keyFile))
        return Crypto.sha256(parts.toByteArray())
    }

    /** XML v1 (base64) or v2 (hex, checked against its Hash), 32 raw bytes, 64 hex digits, else the file's SHA-256. */
    private fun keyFileKey(file: ByteArray): ByteArray {
        // Content that does not parse as XML, or has a root other than KeyFile, falls through to
        // the raw-byte rules below.
        val xml = runCatching { KdbxXml.parse(file).documentElement }.getOrNull()?.takeIf { it.tagName == "KeyFile" }
        val data = xml?.child("Key")?.child("Data")
        if (data != null) {
            // A missing Meta or Version, or any version that does not start with "2", is read as
            // base64 Data.
            if (xml.child("Meta")?.child("Version")?.textContent?.trim()?.startsWith("2") != true) return base64Decode(data.textContent)
            // Whitespace is removed first, so spaced or wrapped hex still parses.
            val key = Crypto.hex(data.textContent.filter { !it.isWhitespace() }) ?: throw KdbxException("Key file data is not hex")
            val hash = Crypto.hex(data.getAttribute("Hash"))
            // The check is made only when Hash parses to a non-empty byte string. That value must
            // equal the first four bytes of the key's SHA-256.
            if (hash != null && hash.isNotEmpty() && !Crypto.sha256(key).copyOf(4).contentEquals(hash)) {
                throw KdbxException("The key file is damaged: its checksum does not match")
            }
            return key
        }
        if (file.size == 32) return file
        // ISO_8859_1 maps each byte to one character, so the length stays 64. A file that is not
        // all hex falls through to the hash.
        if (file.size == 64) Crypto.hex(String(file, Charsets.ISO_8859_1))?.let { return it }
        return Crypto.sha256(file)
    }

    /** For 4.x, [KdbxHeader.payloadOffset] lies past the header's SHA-256 and HMAC. */
    private fun parseHeader(data: ByteArray): KdbxHeader {
        // 12 bytes are the minimum: the 8-byte signature, then the u16 minor and the u16 major
        // version.
        if (data.size < 12 || !data.copyOf(8).contentEquals(SIGNATURE)) throw KdbxUnsupportedVersionException("Not a KDBX database")
        val minor = data.u16(8)
        val major = data.u16(10)
        if (major != 3 && major != 4) throw KdbxUnsupportedVersionException("Unsupported KDBX version $major.$minor")
        val v4 = major == 4
        val (items, end) = items(data, 12, v4)
        // When an id repeats, the last value wins.
        val fields = items.toMap()
        fun need(id: Int) = fields[id] ?: throw KdbxException("Header field $id is missing")
        val cipherId = uuidOf(need(2))
        val cipher = KdbxParams.Cipher.entries.firstOrNull { it.uuid == cipherId } ?: throw KdbxUnsupportedVersionException("Unsupported cipher $cipherId")
        // 3.1's AES-KDF fields are read as if they came in a 4.x KDF dictionary.
        val kdfDict = if (v4) variantDict(need(11)) else mapOf("\$UUID" to Kdf.AesKdf.uuid.bytes(), "S" to need(5), "R" to need(6))
        // A value's size decides its width: 8 bytes are read as u64, anything else as a u32
        // widened to Long.
        fun num(key: String) = kdfDict.getValue(key).let { if (it.size == 8) it.u64(0) else it.u32(0).toLong() }
        val kdfId = uuidOf(kdfDict.getValue("\$UUID"))
        // AES_KDF_ALT is accepted as Kdf.AesKdf.
        val kdf = Kdf.entries.firstOrNull { it.uuid == kdfId || (kdfId == AES_KDF_ALT && it == Kdf.AesKdf) }
            ?: throw KdbxUnsupportedVersionException("Unsupported key derivation $kdfId")
        // Compression is on only when field 3 equals 1. The inner stream id comes from field 10 in
        // 3.x (0 when it is absent); a 4.x file replaces it with the inner header's id.
        val base = KdbxParams(major, minor, cipher, fields[3]?.u32(0) == 1, kdf, innerStreamId = fields[10]?.u32(0) ?: 0)
        // A missing I, M, P or V throws from getValue, and read reports that as a corrupt file.
        val params = if (kdf == Kdf.AesKdf) base.copy(iterations = num("R")) else base.copy(
            iterations = num("I"), memory = num("M"), parallelism = num("P").toInt(), argon2Version = num("V").toInt(),
        )
        val salt = kdfDict.getValue("S")
        // The raw header covers the bytes from offset 0 through the end item. In 4.x the payload
        // starts 64 bytes later, after the 32-byte SHA-256 and the 32-byte HMAC.
        return KdbxHeader(params, need(4), need(7), salt, fields[8], fields[9], params.innerStreamId, data.copyOf(end), if (v4) end + 64 else end)
    }

    /** Items of id | size (u16 in a 3.x header, else u32) | value up to id 0, and the offset past them. */
    private fun items(data: ByteArray, start: Int, wide: Boolean): Pair<List<Pair<Int, ByteArray>>, Int> {
        val items = mutableListOf<Pair<Int, ByteArray>>()
        var pos = start
        // The end item with id 0 is read in full, size and value included, before the loop stops.
        // The returned offset lies past it.
        do {
            val id = data[pos].toInt()
            val size = if (wide) data.u32(pos + 1) else data.u16(pos + 1)
            // The item header is 5 bytes (id plus u32) in 4.x and 3 bytes (id plus u16) in 3.x.
            pos += if (wide) 5 else 3
            items.add(id to data.copyOfRange(pos, pos + size))
            pos += size
        } while (id != 0)
        return items to pos
    }

    /**
     * Writes the same layout that items reads: id byte, size and value.
     */
    private fun ByteArrayOutputStream.item(id: Int, value: ByteArray, wide: Boolean = true) =
        write(byteArrayOf(id.toByte()) + (if (wide) le32(value.size) else le16(value.size)) + value)

    /** KDBX 4 "variant dictionary": version, then type | key | value items up to type 0; values kept raw. */
    private fun variantDict(b: ByteArray): Map<String, ByteArray> {
        val m = HashMap<String, ByteArray>()
        // Skips the 2-byte dictionary version.
        var pos = 2
        while (b[pos].toInt() != 0) {
            val kl = b.u32(pos + 1)
            // Each item is a type byte, a u32 key length, the key, a u32 value length and the
            // value. The type is ignored.
            val vl = b.u32(pos + 5 + kl)
            m[String(b, pos + 5, kl)] = b.copyOfRange(pos + 9 + kl, pos + 9 + kl + vl)
            // Example: key "S" with a 32-byte value takes 9 + 1 + 32 = 42 bytes.
            pos += 9 + kl + vl
        }
        return m
    }

    /**
     * Argon2id is used for Kdf.Argon2id and Argon2d for any other non-AES KDF.
     */
    private fun transformKey(p: KdbxParams, seed: ByteArray, compositeKey: ByteArray): ByteArray =
        if (p.kdf == Kdf.AesKdf) Crypto.aesKdf(seed, p.iterations, compositeKey)
        else Crypto.argon2(p.kdf == Kdf.Argon2id, compositeKey, seed, p)

    /** HMAC-SHA256 of a 4.x block (or, with index -1, of the header), keyed per block index. */
    private fun blockMac(index: Long, hmacKey: ByteArray, data: ByteArray) =
        Crypto.hmacSha256(Crypto.sha512(le64(index) + hmacKey), if (index < 0) data else le64(index) + data)

    /** Throws [KdbxInvalidKeyException] for a wrong key, [KdbxUnsupportedVersionException], else [KdbxException] when corrupt. */
    fun read(data: ByteArray, compositeKey: ByteArray): KdbxDatabase = try {
        // KdbxException and its subclasses pass through unchanged. Anything else, such as a bounds
        // error from a truncated file, becomes a generic corrupt-file KdbxException.
        readFile(data, compositeKey)
    } catch (e: Exception) {
        throw e as? KdbxException ?: KdbxException("The database file is corrupt", e)
    }

    private fun readFile(data: ByteArray, compositeKey: ByteArray): KdbxDatabase {
        val h = parseHeader(data)
        val p = h.params
        val raw = h.rawBytes
        val transformed = transformKey(p, h.transformSeed!!, compositeKey)
        // The cipher key is SHA-256 of the master seed followed by the transformed key.
        val cipherKey = Crypto.sha256(h.masterSeed + transformed)
        val wrongKey = KdbxInvalidKeyException("Wrong password or key file")
        val encrypted = if (p.major == 3) {
            // In 3.x everything after the raw header is ciphertext.
            data.copyOfRange(raw.size, data.size)
        } else {
            // The plain hash is checked before the keyed HMAC, so a damaged header is reported as
            // corruption rather than as a wrong key.
            if (!Crypto.constantTimeEquals(Crypto.sha256(raw), data.copyOfRange(raw.size, raw.size + 32))) {
                throw KdbxException("Header checksum mismatch — the database file is corrupt")
            }
            // The HMAC key is SHA-512 of the master seed, the transformed key and a single byte 1.
            // It depends on the composite key, so a header HMAC mismatch means a wrong key.
            val hmacKey = Crypto.sha512(h.masterSeed + transformed + 1)
            if (!Crypto.constantTimeEquals(blockMac(-1, hmacKey, raw), data.copyOfRange(raw.size + 32, h.payloadOffset))) throw wrongKey
            // Blocks of mac | size | data, up to an empty one.
            val payload = ByteArrayOutputStream()
            var pos = h.payloadOffset
            var index = 0L
            do {
                val size = data.u32(pos + 32)
                // The block includes its 4-byte size field, so the MAC covers the size as well as
                // the data.
                val block = data.copyOfRange(pos + 32, pos + 36 + size)
                if (!Crypto.constantTimeEquals(blockMac(index, hmacKey, block), data.copyOfRange(pos, pos + 32))) {
                    throw KdbxException("Integrity check failed on HMAC block $index — the database file is corrupt")
                }
                payload.write(block, 4, size)
                // Example: a 1048576-byte block takes up 32 + 4 + 1048576 bytes of the file.
                pos += 36 + size
                index++
            } while (size > 0)
            payload.toByteArray()
        }
        // 3.1 has no MAC: there a wrong key shows as bad padding or as other start bytes.
        val decrypted = try {
            Crypto.crypt(p.cipher, false, cipherKey, h.encryptionIv, encrypted)
        } catch (e: GeneralSecurityException) {
            // In 4.x the HMAC has already ruled out a wrong key, so a failure here goes on to be
            // reported as corruption.
            throw if (p.major == 3) wrongKey else e
        }
        if (p.major == 3) {
            // The first 32 decrypted bytes must equal the header's stream start bytes, or the key
            // is wrong.
            if (decrypted.size < 32 || !Crypto.constantTimeEquals(decrypted.copyOf(32), h.streamStartBytes!!)) throw wrongKey
            val stream = Crypto.innerStream(h.innerRandomStreamId, h.protectedStreamKey!!)
            // The hashed blocks start after the 32 start bytes and are unzipped after decoding.
            // Only 3.x hands the header hash to KdbxXml.
            return KdbxXml.read(unpack(p, HashedBlockStream.decode(decrypted, 32)), stream, mutableListOf(), p, Crypto.sha256(raw))
        }
        val plain = unpack(p, decrypted)
        // Inner header: 1 = stream id, 2 = stream key, 3 = binary (flags byte + bytes).
        val (inner, xmlStart) = items(plain, 0, true)
        // A missing id throws from first, which read reports as corruption.
        fun innerItem(id: Int) = inner.first { it.first == id }.second
        val streamId = innerItem(1).u32(0)
        // Drops each binary's leading flags byte and keeps the binaries in file order.
        val binaries = inner.filter { it.first == 3 }.mapTo(mutableListOf()) { it.second.copyOfRange(1, it.second.size) }
        val xml = plain.copyOfRange(xmlStart, plain.size)
        // Copies the inner stream id into the params, so a later write uses the same cipher.
        return KdbxXml.read(xml, Crypto.innerStream(streamId, innerItem(2)), binaries, p.copy(innerStreamId = streamId), null)
    }

    private fun unpack(p: KdbxParams, b: ByteArray) = if (p.compressed) Crypto.gunzip(b) else b

    /** Writes [db] in its own [KdbxDatabase.params], with fresh seeds, IV and stream key. */
    fun write(db: KdbxDatabase, compositeKey: ByteArray): ByteArray {
        val p = db.params
        val v4 = p.major >= 4
        // All seeds, the IV and the keys are drawn fresh on each write, so two writes of the same
        // database never give the same bytes.
        val masterSeed = Crypto.randomBytes(32)
        // ChaCha20 takes a 12-byte nonce and AES a 16-byte IV, which matches crypt.
        val iv = Crypto.randomBytes(if (p.cipher == KdbxParams.Cipher.ChaCha20) 12 else 16)
        val seed = Crypto.randomBytes(32)
        // 4.x writes a 64-byte stream key and 3.x a 32-byte one. innerStream hashes the key in
        // both cases.
        val streamKey = Crypto.randomBytes(if (v4) 64 else 32)
        val startBytes = Crypto.randomBytes(32)
        val out = ByteArrayOutputStream()
        out.write(SIGNATURE + le16(p.minor) + le16(p.major))
        // 4.x puts the seed and the KDF settings into the dictionary in field 11. 3.x writes them
        // as separate fields, together with the stream key and the start bytes.
        val versionFields = if (v4) {
            listOf(11 to kdfParams(p, seed))
        } else {
            listOf(5 to seed, 6 to le64(p.iterations), 8 to streamKey, 9 to startBytes, 10 to le32(p.innerStreamId))
        }
        val fields = listOf(2 to p.cipher.uuid.bytes(), 3 to le32(if (p.compressed) 1 else 0), 4 to masterSeed, 7 to iv) + versionFields
        // The end item carries the value "\r\n\r\n". Sizes are u32 in 4.x and u16 in 3.x.
        for ((id, value) in fields + (0 to "\r\n\r\n".toByteArray())) out.item(id, value, v4)
        // Captured before anything else is written, so the hashes cover exactly the bytes that
        // read takes as rawBytes.
        val raw = out.toByteArray()

        val pool = BinaryPool(db)
        // Mirrors read: only 3.x hands the header hash to KdbxXml.
        val xml = KdbxXml.write(db, pool, Crypto.innerStream(p.innerStreamId, streamKey), v4, if (v4) null else Crypto.sha256(raw))
        val transformed = transformKey(p, seed, compositeKey)
        val cipherKey = Crypto.sha256(masterSeed + transformed)
        val plain = ByteArrayOutputStream()
        // The inner header is the stream id, the stream key, each binary behind a flags byte of 0,
        // then the end item. It comes before the XML and is compressed together with it.
        if (v4) {
            plain.item(1, le32(p.innerStreamId))
            plain.item(2, streamKey)
            for (b in pool.getData()) plain.item(3, byteArrayOf(0) + b)
            plain.item(0, ByteArray(0))
        }
        plain.write(xml)
        val packed = plain.toByteArray().let { if (p.compressed) Crypto.gzip(it) else it }
        if (!v4) {
            // The order is compress, then hashed blocks, then encrypt with the start bytes in
            // front. read undoes these steps in reverse.
            out.write(Crypto.crypt(p.cipher, true, cipherKey, iv, startBytes + HashedBlockStream.encode(packed)))
            return out.toByteArray()
        }
        val encrypted = Crypto.crypt(p.cipher, true, cipherKey, iv, packed)
        val hmacKey = Crypto.sha512(masterSeed + transformed + 1)
        // Writes the header's SHA-256 and its HMAC, 64 bytes in all, which matches payloadOffset =
        // end + 64 on read.
        out.write(Crypto.sha256(raw) + blockMac(-1, hmacKey, raw))
        // 1 MiB blocks, then the empty one that ends the stream.
        var pos = 0
        var index = 0L
        do {
            // Example: 2.5 MiB of ciphertext gives blocks of 1048576, 1048576 and 524288 bytes,
            // then 0. Indexes start at 0.
            val size = minOf(1 shl 20, encrypted.size - pos)
            val block = le32(size) + encrypted.copyOfRange(pos, pos + size)
            out.write(blockMac(index++, hmacKey, block) + block)
            pos += size
        } while (size > 0)
        return out.toByteArray()
    }

    private fun kdfParams(p: KdbxParams, seed: ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        // variantDict skips these two version bytes on reading.
        o.write(le16(0x0100))
        fun entry(type: Int, key: String, v: ByteArray) = o.write(byteArrayOf(type.toByte()) + le32(key.length) + key.toByteArray() + le32(v.size) + v)
        entry(0x42, "\$UUID", p.kdf.uuid.bytes())
        entry(0x42, "S", seed)
        if (p.kdf == Kdf.AesKdf) {
            entry(0x05, "R", le64(p.iterations))
        } else {
            entry(0x04, "P", le32(p.parallelism))
            entry(0x05, "M", le64(p.memory))
            entry(0x05, "I", le64(p.iterations))
            entry(0x04, "V", le32(p.argon2Version))
        }
        // The single 0 byte is the type that ends variantDict's loop.
        o.write(0)
        return o.toByteArray()
    }
}
