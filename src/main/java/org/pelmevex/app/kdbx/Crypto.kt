package org.pelmevex.app.kdbx

object Crypto {
    fun sha256(b: ByteArray): ByteArray = TODO()
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = TODO()
}
fun base64Encode(b: ByteArray): String = TODO()
fun ByteArray.u32(pos: Int): Int = TODO()
fun le32(v: Int): ByteArray = TODO()
