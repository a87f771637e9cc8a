package org.pelmevex.app.kdbx

import java.util.UUID

/**
 * How a file is encrypted; a save reuses it, so a vault keeps its format (seeds, IVs and salts are fresh
 * on every write). [iterations] counts AES-KDF rounds or Argon2 passes; [memory] is in bytes.
 * [innerStreamId] picks the protected-value cipher: 2 = Salsa20, 3 = ChaCha20.
 */
data class KdbxParams(
    val major: Int = 4,
    val minor: Int = 0,
    val cipher: Cipher = Cipher.Aes256,
    val compressed: Boolean = true,
    val kdf: Kdf = Kdf.Argon2d,
    val iterations: Long = 2,
    val memory: Long = 16L shl 20,
    val parallelism: Int = 2,
    val argon2Version: Int = 0x13,
    val innerStreamId: Int = 3,
) {
    enum class Cipher(val uuid: UUID) {
        Aes256(UUID.fromString("31c1f2e6-bf71-4350-be58-05216afc5aff")),
        ChaCha20(UUID.fromString("d6038a2b-8b6f-4cb5-a524-339a31dbb59a")),
    }

    enum class Kdf(val uuid: UUID) {
        AesKdf(UUID.fromString("c9d9f39a-628a-4460-bf74-0d08c18a4fea")),
        Argon2d(UUID.fromString("ef636ddf-8c29-444b-91f7-a9a403e30a0c")),
        Argon2id(UUID.fromString("9e298b19-56db-4773-b23d-fc3ec6f0a1e6")),
    }
}
