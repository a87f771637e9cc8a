package org.pelmevex.app.kdbx

/**
 * Represents the parsed KDBX file header, including the encryption parameters
 * and the raw header bytes.
 */
class KdbxHeader(
    val params: KdbxParams,
    val masterSeed: ByteArray,
    val encryptionIv: ByteArray,
    val transformSeed: ByteArray?,
    val protectedStreamKey: ByteArray?,
    val streamStartBytes: ByteArray?,
    val innerRandomStreamId: Int,
    val rawBytes: ByteArray,
    val payloadOffset: Int
)
