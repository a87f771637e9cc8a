package org.pelmevex.app.kdbx

import java.io.ByteArrayOutputStream

/**
 * The `hashed` block stream: the region after the header is a sequence of
 * blocks of up to 1 MiB, each framed as `index | 32-byte SHA-256 | size | data`.
 * Every hash protects its block's data against corruption.
 */
object HashedBlockStream {

    private const val BLOCK_SIZE = 1 shl 20

    /** Reads and verifies the blocks starting at [from], returning their concatenated data. */
    fun decode(source: ByteArray, from: Int): ByteArray {
        val out = ByteArrayOutputStream(maxOf(source.size - from, 64))
        var pos = from
        var expected = 0
        while (true) {
            // Each block header is 40 bytes (4-byte index, 32-byte hash, 4-byte size), so it must
            // fit before any field is read.
            if (pos + 40 > source.size) {
                throw KdbxException("Database file ends inside hashed block $expected — the file is truncated")
            }
            val index = source.u32(pos)
            // Indices must run 0, 1, 2… with no gaps or repeats.
            if (index != expected) {
                throw KdbxException("Hashed block out of order: expected index $expected, found $index")
            }
            val storedHash = source.copyOfRange(pos + 4, pos + 36)
            val size = source.u32(pos + 36)
            pos += 40
            // A negative size is rejected here, before any copy uses it.
            if (size < 0 || pos + size > source.size) {
                throw KdbxException("Hashed block $expected declares an impossible size of $size bytes")
            }
            if (size == 0) {
                // The final block. Its hash must be all zeros, else the file is corrupt.
                if (storedHash.any { it != 0.toByte() }) {
                    throw KdbxException("Final hashed block carries a non-zero hash — the database file is corrupt")
                }
                return out.toByteArray()
            }
            val data = source.copyOfRange(pos, pos + size)
            // Comparison runs in constant time, unlike a plain array equality check.
            if (!Crypto.constantTimeEquals(Crypto.sha256(data), storedHash)) {
                throw KdbxException("Integrity check failed on hashed block $expected — the database file is corrupt")
            }
            out.write(data)
            pos += size
            expected++
        }
    }

    /** Frames [payload] into hashed blocks, terminated by an empty final block. */
    fun encode(payload: ByteArray): ByteArray {
        // This reserves 40 bytes per block plus the terminator. For a 2.5 MiB payload: (2 + 1) ×
        // 40 + 40 = 160 bytes, matching three blocks and the final block.
        val out = ByteArrayOutputStream(payload.size + 40 + (payload.size / BLOCK_SIZE + 1) * 40)
        var index = 0
        var pos = 0
        // An empty payload writes only the final block, with index 0.
        while (pos < payload.size) {
            val size = minOf(BLOCK_SIZE, payload.size - pos)
            val block = payload.copyOfRange(pos, pos + size)
            out.write(le32(index))
            out.write(Crypto.sha256(block))
            out.write(le32(size))
            out.write(block)
            index++
            pos += size
        }
        // The final block: the next index, a zero hash, and a zero length.
        out.write(le32(index))
        out.write(ByteArray(32))
        out.write(le32(0))
        return out.toByteArray()
    }
}
