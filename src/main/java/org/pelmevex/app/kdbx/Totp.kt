package org.pelmevex.app.kdbx

import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** RFC 6238 codes from an entry's `otp` field (otpauth URI or bare Base32) or its `TimeOtp-*` fields. */
object Totp {
    fun hasTotp(entry: Entry): Boolean = "otp" in entry.fields || entry.fields.keys.any { it.startsWith("TimeOtp-Secret") }

    /** Null when the entry has no TOTP or its settings cannot be read. */
    fun codeFor(entry: Entry, nowMillis: Long = System.currentTimeMillis()): TotpCode? = try {
        val otp = entry["otp"].trim()
        if (otp.isNotEmpty()) {
            // A bare Base32 secret reads as a URI with only that secret.
            val q = if (otp.startsWith("otpauth://", ignoreCase = true)) {
                otp.substringAfter('?', "").split('&').associate {
                    it.substringBefore('=').lowercase() to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
            } else {
                mapOf("secret" to otp)
            }
            code(base32(q["secret"]), TotpAlgorithm.fromName(q["algorithm"]), q["digits"]?.toInt() ?: 6,
                q["period"]?.toInt() ?: 30, q["encoder"].equals("steam", ignoreCase = true), nowMillis)
        } else {
            val f = entry.fields
            val secret = f["TimeOtp-Secret-Base32"]?.let { base32(it.value) }
                ?: f["TimeOtp-Secret"]?.value?.toByteArray(Charsets.UTF_8)
                ?: f["TimeOtp-Secret-Hex"]?.let { Crypto.hex(it.value.filter { c -> !c.isWhitespace() }) }
                ?: f["TimeOtp-Secret-Base64"]?.let { base64Decode(it.value) }
            code(secret, TotpAlgorithm.fromName(f["TimeOtp-Algorithm"]?.value), f["TimeOtp-Length"]?.value?.toInt() ?: 6,
                f["TimeOtp-Period"]?.value?.toInt() ?: 30, false, nowMillis)
        }
    } catch (e: Exception) {
        null
    }

    private fun code(secret: ByteArray?, alg: TotpAlgorithm, digits: Int, period: Int, steam: Boolean, nowMillis: Long): TotpCode? {
        if (secret == null || secret.isEmpty() || period <= 0 || digits !in 1..10) return null
        val seconds = Math.floorDiv(nowMillis, 1000L)
        val mac = Mac.getInstance(alg.macName).apply { init(SecretKeySpec(secret, alg.macName)) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(seconds / period).array())
        var bin = (ByteBuffer.wrap(h, h.last().toInt() and 15, 4).int and 0x7FFFFFFF).toLong()
        // Digits are taken least significant first; decimal codes read them the other way round.
        val abc = (if (steam) TotpEncoder.Steam else TotpEncoder.Base10).alphabet
        val s = buildString {
            repeat(if (steam) 5 else digits) {
                append(abc[(bin % abc.length).toInt()])
                bin /= abc.length
            }
        }
        return TotpCode(if (steam) s else s.reversed(), period - Math.floorMod(seconds, period.toLong()).toInt(), period)
    }

    /** RFC 4648 Base32, case-insensitive, spaces and padding ignored; null on any other character. */
    private fun base32(s: String?): ByteArray? {
        val out = ByteArrayOutputStream()
        var buf = 0
        var bits = 0
        for (c in s ?: return null) {
            if (c == ' ' || c == '=') continue
            val v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c.uppercaseChar())
            if (v < 0) return null
            buf = (buf shl 5 or v) and 0xFFFF
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write(buf shr bits)
            }
        }
        return out.toByteArray()
    }
}
