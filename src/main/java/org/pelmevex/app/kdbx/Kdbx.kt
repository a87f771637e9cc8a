package org.pelmevex.app.kdbx

import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.util.UUID

/** Reads and writes KDBX 3.1 and 4.x files. */
object Kdbx {
    private const val SIG1 = 0x9AA2D903.toInt()
    private const val SIG2 = 0xB54BFB67.toInt()

    /** A second AES-KDF id found in some KDBX 4 headers. */
    private val AES_KDF_ALT = UUID.fromString("7c02bb82-79a7-4ac0-927d-114a00648238")

    /**
     * SHA-256 over the SHA-256 of the password (when given) followed by the key-file key (when given).
     * Key files: XML v1 (base64) or v2 (hex, checked against its Hash), 32 raw bytes, 64 hex digits,
     * else any file stands for its SHA-256.
     */
    fun compositeKey(password: String?, keyFile: ByteArray?): ByteArray {
        val parts = ByteArrayOutputStream()
        if (password != null) parts.write(Crypto.sha256(password.toByteArray()))
        if (keyFile != null) parts.write(keyFileKey(keyFile))
        return Crypto.sha256(parts.toByteArray())
    }

    private fun keyFileKey(file: ByteArray): ByteArray {
        val xml = runCatching { KdbxXml.parse(file).documentElement }.getOrNull()?.takeIf { it.tagName == "KeyFile" }
        val data = xml?.child("Key")?.child("Data")
        if (data != null) {
            if (xml.child("Meta")?.child("Version")?.textContent?.trim()?.startsWith("2") != true) return base64Decode(data.textContent)
            val key = Crypto.hex(data.textContent.filter { !it.isWhitespace() }) ?: throw KdbxException("Key file data is not hex")
            val hash = Crypto.hex(data.getAttribute("Hash"))
            if (hash != null && hash.isNotEmpty() && !Crypto.sha256(key).copyOf(4).contentEquals(hash)) {
                throw KdbxException("The key file is damaged: its checksum does not match")
            }
            return key
        }
        if (file.size == 32) return file
        if (file.size == 64) Crypto.hex(String(file, Charsets.ISO_8859_1))?.let { return it }
        return Crypto.sha256(file)
    }

    /** Parses the outer header; for 4.x, [KdbxHeader.payloadOffset] lies past the header's SHA-256 and HMAC. */
    internal fun parseHeader(data: ByteArray): KdbxHeader {
        if (data.size < 12 || data.u32(0) != SIG1 || data.u32(4) != SIG2) throw KdbxUnsupportedVersionException("Not a KDBX database")
        val minor = data.u16(8)
        val major = data.u16(10)
        if (major != 3 && major != 4) throw KdbxUnsupportedVersionException("Unsupported KDBX version $major.$minor")
        val v4 = major == 4
        val f = HashMap<Int, ByteArray>()
        var pos = 12
        while (true) {
            val id = data[pos].toInt()
            val len = if (v4) data.u32(pos + 1) else data.u16(pos + 1)
            pos += if (v4) 5 else 3
            val value = data.copyOfRange(pos, pos + len)
            pos += len
            if (id == 0) break
            f[id] = value
        }
        fun need(id: Int) = f[id] ?: throw KdbxException("Header field $id is missing")
        val cipherId = uuidOf(need(2))
        val cipher = KdbxParams.Cipher.entries.firstOrNull { it.uuid == cipherId } ?: throw KdbxException("Unsupported cipher $cipherId")
        val p = KdbxParams(major, minor, cipher, f[3]?.u32(0) == 1, innerStreamId = f[10]?.u32(0) ?: 0)
        if (!v4) {
            val aes = p.copy(kdf = KdbxParams.Kdf.AesKdf, iterations = need(6).u64(0))
            return KdbxHeader(aes, need(4), need(7), need(5), f[8], f[9], p.innerStreamId, data.copyOf(pos), pos)
        }
        val d = variantDict(need(11))
        fun num(key: String) = d.getValue(key).let { if (it.size == 8) it.u64(0) else it.u32(0).toLong() }
        val kdfId = uuidOf(d.getValue("\$UUID"))
        val kdf = KdbxParams.Kdf.entries.firstOrNull { it.uuid == kdfId || (kdfId == AES_KDF_ALT && it == KdbxParams.Kdf.AesKdf) }
            ?: throw KdbxException("Unsupported key derivation $kdfId")
        val p4 = if (kdf == KdbxParams.Kdf.AesKdf) p.copy(kdf = kdf, iterations = num("R")) else p.copy(
            kdf = kdf, iterations = num("I"), memory = num("M"), parallelism = num("P").toInt(), argon2Version = num("V").toInt(),
        )
        return KdbxHeader(p4, need(4), need(7), d.getValue("S"), null, null, 0, data.copyOf(pos), pos + 64)
    }

    /** KDBX 4 "variant dictionary": version, then type | key | value items up to a 0 type. Values are kept raw. */
    private fun variantDict(b: ByteArray): Map<String, ByteArray> {
        val m = HashMap<String, ByteArray>()
        var pos = 2
        while (b[pos].toInt() != 0) {
            val kl = b.u32(pos + 1)
            val vl = b.u32(pos + 5 + kl)
            m[String(b, pos + 5, kl)] = b.copyOfRange(pos + 9 + kl, pos + 9 + kl + vl)
            pos += 9 + kl + vl
        }
        return m
    }

    private fun transformKey(p: KdbxParams, seed: ByteArray, compositeKey: ByteArray): ByteArray =
        if (p.kdf == KdbxParams.Kdf.AesKdf) Crypto.aesKdf(seed, p.iterations, compositeKey)
        else Crypto.argon2(p.kdf == KdbxParams.Kdf.Argon2id, compositeKey, seed, p)

    /** HMAC-SHA256 of a 4.x block (or, with index -1, of the header), keyed per block index. */
    private fun blockMac(index: Long, hmacKey: ByteArray, data: ByteArray) =
        Crypto.hmacSha256(Crypto.sha512(le64(index) + hmacKey), if (index < 0) data else le64(index) + data)

    /** Throws [KdbxInvalidKeyException] for a wrong key, [KdbxUnsupportedVersionException], else [KdbxException] when corrupt. */
    fun read(data: ByteArray, compositeKey: ByteArray): KdbxDatabase = try {
        readFile(data, compositeKey)
    } catch (e: KdbxException) {
        throw e
    } catch (e: Exception) {
        throw KdbxException("The database file is corrupt", e)
    }

    private fun readFile(data: ByteArray, compositeKey: ByteArray): KdbxDatabase {
        val h = parseHeader(data)
        val p = h.params
        val transformed = transformKey(p, h.transformSeed!!, compositeKey)
        val cipherKey = Crypto.sha256(h.masterSeed + transformed)
        val wrongKey = KdbxInvalidKeyException("Wrong password or key file")
        val raw = h.rawBytes
        if (p.major == 3) {
            // 3.1 has no MAC: a wrong key shows as bad padding or as other start bytes.
            val plain = try {
                Crypto.crypt(p.cipher, false, cipherKey, h.encryptionIv, data.copyOfRange(raw.size, data.size))
            } catch (e: GeneralSecurityException) {
                throw wrongKey
            }
            if (plain.size < 32 || !Crypto.constantTimeEquals(plain.copyOf(32), h.streamStartBytes!!)) throw wrongKey
            val blocks = HashedBlockStream.decode(plain, 32)
            val stream = Crypto.innerStream(h.innerRandomStreamId, h.protectedStreamKey!!)
            return KdbxXml.read(if (p.compressed) Crypto.gunzip(blocks) else blocks, stream, mutableListOf(), p, Crypto.sha256(raw))
        }
        if (!Crypto.constantTimeEquals(Crypto.sha256(raw), data.copyOfRange(raw.size, raw.size + 32))) {
            throw KdbxException("Header checksum mismatch — the database file is corrupt")
        }
        val hmacKey = Crypto.sha512(h.masterSeed + transformed + 1)
        if (!Crypto.constantTimeEquals(blockMac(-1, hmacKey, raw), data.copyOfRange(raw.size + 32, h.payloadOffset))) throw wrongKey
        // Blocks of mac | size | data, up to an empty one.
        val payload = ByteArrayOutputStream()
        var pos = h.payloadOffset
        var index = 0L
        while (true) {
            val size = data.u32(pos + 32)
            if (!Crypto.constantTimeEquals(blockMac(index, hmacKey, data.copyOfRange(pos + 32, pos + 36 + size)), data.copyOfRange(pos, pos + 32))) {
                throw KdbxException("Integrity check failed on HMAC block $index — the database file is corrupt")
            }
            if (size == 0) break
            payload.write(data, pos + 36, size)
            pos += 36 + size
            index++
        }
        val decrypted = Crypto.crypt(p.cipher, false, cipherKey, h.encryptionIv, payload.toByteArray())
        val plain = if (p.compressed) Crypto.gunzip(decrypted) else decrypted
        // Inner header items: id | u32 size | data; 1 = stream id, 2 = stream key, 3 = binary (flags byte + bytes).
        var streamId = 0
        var streamKey = ByteArray(0)
        val binaries = mutableListOf<ByteArray>()
        pos = 0
        while (plain[pos].toInt() != 0) {
            val value = plain.copyOfRange(pos + 5, pos + 5 + plain.u32(pos + 1))
            when (plain[pos].toInt()) {
                1 -> streamId = value.u32(0)
                2 -> streamKey = value
                3 -> binaries.add(value.copyOfRange(1, value.size))
            }
            pos += 5 + value.size
        }
        val xml = plain.copyOfRange(pos + 5 + plain.u32(pos + 1), plain.size)
        return KdbxXml.read(xml, Crypto.innerStream(streamId, streamKey), binaries, p.copy(innerStreamId = streamId), null)
    }

    /** Writes [db] in its own [KdbxDatabase.params], with fresh seeds, IV and stream key. */
    fun write(db: KdbxDatabase, compositeKey: ByteArray): ByteArray {
        val p = db.params
        val v4 = p.major >= 4
        val masterSeed = Crypto.randomBytes(32)
        val iv = Crypto.randomBytes(if (p.cipher == KdbxParams.Cipher.ChaCha20) 12 else 16)
        val seed = Crypto.randomBytes(32)
        val streamKey = Crypto.randomBytes(if (v4) 64 else 32)
        val startBytes = Crypto.randomBytes(32)
        val out = ByteArrayOutputStream()
        out.write(le32(SIG1) + le32(SIG2) + le16(p.minor) + le16(p.major))
        fun field(id: Int, v: ByteArray) = out.write(byteArrayOf(id.toByte()) + (if (v4) le32(v.size) else le16(v.size)) + v)
        field(2, p.cipher.uuid.bytes())
        field(3, le32(if (p.compressed) 1 else 0))
        field(4, masterSeed)
        if (v4) field(11, kdfParams(p, seed)) else { field(5, seed); field(6, le64(p.iterations)) }
        field(7, iv)
        if (!v4) { field(8, streamKey); field(9, startBytes); field(10, le32(p.innerStreamId)) }
        field(0, "\r\n\r\n".toByteArray())
        val raw = out.toByteArray()

        val pool = BinaryPool(db)
        val xml = KdbxXml.write(db, pool, Crypto.innerStream(p.innerStreamId, streamKey), v4, if (v4) null else Crypto.sha256(raw))
        val transformed = transformKey(p, seed, compositeKey)
        val cipherKey = Crypto.sha256(masterSeed + transformed)
        if (!v4) {
            val body = HashedBlockStream.encode(if (p.compressed) Crypto.gzip(xml) else xml)
            out.write(Crypto.crypt(p.cipher, true, cipherKey, iv, startBytes + body))
            return out.toByteArray()
        }
        val inner = ByteArrayOutputStream()
        fun item(id: Int, v: ByteArray) = inner.write(byteArrayOf(id.toByte()) + le32(v.size) + v)
        item(1, le32(p.innerStreamId))
        item(2, streamKey)
        for (b in pool.getData()) item(3, byteArrayOf(0) + b)
        item(0, ByteArray(0))
        inner.write(xml)
        val plain = inner.toByteArray()
        val encrypted = Crypto.crypt(p.cipher, true, cipherKey, iv, if (p.compressed) Crypto.gzip(plain) else plain)
        val hmacKey = Crypto.sha512(masterSeed + transformed + 1)
        out.write(Crypto.sha256(raw) + blockMac(-1, hmacKey, raw))
        // 1 MiB blocks, then the empty one that ends the stream.
        var pos = 0
        var index = 0L
        do {
            val size = minOf(1 shl 20, encrypted.size - pos)
            val block = le32(size) + encrypted.copyOfRange(pos, pos + size)
            out.write(blockMac(index++, hmacKey, block) + block)
            pos += size
        } while (size > 0)
        return out.toByteArray()
    }

    private fun kdfParams(p: KdbxParams, seed: ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        o.write(le16(0x0100))
        fun item(type: Int, key: String, v: ByteArray) = o.write(byteArrayOf(type.toByte()) + le32(key.length) + key.toByteArray() + le32(v.size) + v)
        item(0x42, "\$UUID", p.kdf.uuid.bytes())
        item(0x42, "S", seed)
        if (p.kdf == KdbxParams.Kdf.AesKdf) {
            item(0x05, "R", le64(p.iterations))
        } else {
            item(0x04, "P", le32(p.parallelism))
            item(0x05, "M", le64(p.memory))
            item(0x05, "I", le64(p.iterations))
            item(0x04, "V", le32(p.argon2Version))
        }
        o.write(0)
        return o.toByteArray()
    }
}
