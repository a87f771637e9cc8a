/*
 * Holds the cryptographic and byte-level primitives that the KDBX reader and writer build on:
 * hashes, HMAC, random bytes, the payload ciphers, the inner-stream ciphers for protected values,
 * AES-KDF and Argon2, and gzip. The top-level helpers turn integers and UUIDs into bytes and back.
 * All integers are little-endian, UUIDs are big-endian, and sizes and offsets are counted in
 * bytes. SecureRandom is the only state, and it is shared by every randomBytes call.
 */
package org.pelmevex.app.kdbx

import org.bouncycastle.crypto.StreamCipher
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.engines.Salsa20Engine
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    private val random = SecureRandom()
    private val SALSA20_IV = byteArrayOf(0xE8.toByte(), 0x30, 0x09, 0x4B, 0x97.toByte(), 0x20, 0x5D, 0x2A)

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    internal fun sha512(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(b)

    internal fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

    internal fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /** Null unless [s] is an even number of hex digits. */
    internal fun hex(s: String): ByteArray? = runCatching { s.hexToByteArray() }.getOrNull()

    /**
     * Any cipher other than ChaCha20 is treated as AES-CBC with PKCS5 padding. ChaCha7539 expects
     * a 12-byte IV and AES a 16-byte one. When AES decrypts with a wrong key, it usually fails on
     * the padding with a GeneralSecurityException.
     */
    internal fun crypt(cipher: KdbxParams.Cipher, encrypt: Boolean, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        if (cipher == KdbxParams.Cipher.ChaCha20) {
            process(ChaCha7539Engine().apply { init(encrypt, ParametersWithIV(KeyParameter(key), iv)) }, data)
        } else {
            Cipher.getInstance("AES/CBC/PKCS5Padding")
                .apply { init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
                .doFinal(data)
        }

    /** The cipher of protected values: id 2 = Salsa20, 3 = ChaCha20. */
    internal fun innerStream(id: Int, key: ByteArray): StreamCipher = when (id) {
        // Salsa20 uses the SHA-256 of the stream key and a fixed IV.
        2 -> Salsa20Engine().apply { init(true, ParametersWithIV(KeyParameter(sha256(key)), SALSA20_IV)) }
        // ChaCha20 splits the SHA-512 of the stream key: bytes 0 to 31 are the key and bytes 32 to
        // 43 the 12-byte nonce. The engines are stateful, so protected values must pass through
        // them in the same order on reading and on writing.
        3 -> sha512(key).let { h ->
            ChaCha7539Engine().apply { init(true, ParametersWithIV(KeyParameter(h.copyOf(32)), h.copyOfRange(32, 44))) }
        }
        else -> throw KdbxUnsupportedVersionException("Unsupported protected-value cipher $id")
    }

    /**
     * Each call moves the cipher's keystream forward by data.size bytes, and the output has the
     * same length as the input.
     */
    internal fun process(c: StreamCipher, data: ByteArray): ByteArray =
        ByteArray(data.size).also { c.processBytes(data, 0, data.size, it, 0) }

    /**
     * AES-KDF: [rounds] AES-ECB encryptions of each half of [key], then SHA-256. CBC over zero blocks
     * with the half as IV gives the same chain in bulk, instead of one cipher call per round.
     */
    internal fun aesKdf(seed: ByteArray, rounds: Long, key: ByteArray): ByteArray {
        // The result starts as a copy of the key, so the key array itself is never changed. With
        // rounds 0 the result is simply SHA-256 of the key.
        val out = key.copyOf()
        // 65536 zero bytes, which is 4096 AES blocks for each update call.
        val zeros = ByteArray(16 shl 12)
        val buf = ByteArray(zeros.size)
        for (half in 0..1) {
            val c = Cipher.getInstance("AES/CBC/NoPadding")
            // One Cipher per half keeps its CBC chain across update calls. Because the plaintext
            // is all zeros, each block is the encryption of the one before it.
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(seed, "AES"), IvParameterSpec(key, half * 16, 16))
            var left = rounds
            while (left > 0) {
                // Example: rounds 10000 runs chunks of 4096, 4096 and 1808 blocks, so left goes
                // 5904, 1808, 0.
                val n = minOf(left, 4096L).toInt() * 16
                c.update(zeros, 0, n, buf, 0)
                // The last block of each chunk is the current round's value. It overwrites that
                // half of out.
                System.arraycopy(buf, n - 16, out, half * 16, 16)
                left -= n / 16
            }
        }
        return sha256(out)
    }

    internal fun argon2(id: Boolean, key: ByteArray, salt: ByteArray, p: KdbxParams): ByteArray {
        val params = Argon2Parameters.Builder(if (id) Argon2Parameters.ARGON2_id else Argon2Parameters.ARGON2_d)
            .withVersion(p.argon2Version).withIterations(p.iterations.toInt())
            .withMemoryAsKB((p.memory / 1024).toInt()).withParallelism(p.parallelism).withSalt(salt).build()
        // The output is always 32 bytes.
        return ByteArray(32).also { Argon2BytesGenerator().apply { init(params) }.generateBytes(key, it) }
    }

    internal fun gzip(b: ByteArray): ByteArray =
        ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(b) } }.toByteArray()

    internal fun gunzip(b: ByteArray): ByteArray = GZIPInputStream(b.inputStream()).use { it.readBytes() }
}

fun base64Encode(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

/** Lenient: skips whitespace and line breaks in the text. */
internal fun base64Decode(s: String): ByteArray = Base64.getMimeDecoder().decode(s)

/**
 * Wraps the array without copying it, with the position at pos. Reads and writes therefore go
 * straight to the array.
 */
private fun ByteArray.littleEndian(pos: Int, size: Int) = ByteBuffer.wrap(this, pos, size).order(ByteOrder.LITTLE_ENDIAN)

/**
 * The value is signed, so values of 2^31 and above come back negative.
 */
fun ByteArray.u32(pos: Int): Int = littleEndian(pos, 4).int

/**
 * The mask makes the result unsigned. For example, the bytes FF FF give 65535 instead of -1.
 */
internal fun ByteArray.u16(pos: Int): Int = littleEndian(pos, 2).short.toInt() and 0xFFFF

internal fun ByteArray.u64(pos: Int): Long = littleEndian(pos, 8).long

fun le32(v: Int): ByteArray = ByteArray(4).apply { littleEndian(0, 4).putInt(v) }

/**
 * Keeps the low two bytes of the little-endian int.
 */
internal fun le16(v: Int): ByteArray = le32(v).copyOf(2)

internal fun le64(v: Long): ByteArray = ByteArray(8).apply { littleEndian(0, 8).putLong(v) }

/**
 * Reads 16 bytes big-endian: the first 8 are the most significant bits. UUID.bytes is the inverse.
 */
internal fun uuidOf(b: ByteArray): UUID = ByteBuffer.wrap(b).let { UUID(it.long, it.long) }

internal fun UUID.bytes(): ByteArray =
    ByteBuffer.allocate(16).putLong(mostSignificantBits).putLong(leastSignificantBits).array()
