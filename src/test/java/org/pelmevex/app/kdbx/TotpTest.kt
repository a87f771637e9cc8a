package org.pelmevex.app.kdbx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TotpTest {
    private fun entry(vararg f: Pair<String, String>) = Entry().apply { f.forEach { set(it.first, it.second, true) } }

    /** RFC 6238 appendix B, 8 digits, at T = 59 s. */
    @Test
    fun rfc6238Vectors() {
        val seed = "1234567890"
        for ((alg, len, code) in listOf(Triple("HMAC-SHA-1", 20, "94287082"), Triple("HMAC-SHA-256", 32, "46119246"), Triple("HMAC-SHA-512", 64, "90693936"))) {
            val e = entry("TimeOtp-Secret" to seed.repeat(7).take(len), "TimeOtp-Length" to "8", "TimeOtp-Algorithm" to alg)
            assertEquals(code, Totp.codeFor(e, 59_000)!!.value)
        }
        // The same SHA-1 vector from an otpauth URI with a Base32 secret.
        val uri = entry("otp" to "otpauth://totp/x?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&digits=8&period=30")
        assertEquals(TotpCode("94287082", 1, 30), Totp.codeFor(uri, 59_000))
    }

    /** Five characters of the Steam alphabet, least significant first. */
    @Test
    fun steamCode() {
        val e = entry("otp" to "otpauth://totp/Steam:x?secret=GEZDGNBVGY3TQOJQ&encoder=steam")
        assertEquals("4CV9R", Totp.codeFor(e, 59_000)!!.value)
    }

    @Test
    fun unreadableSecretGivesNull() {
        val e = entry("otp" to "not base32!")
        assertTrue(Totp.hasTotp(e))
        assertNull(Totp.codeFor(e))
        assertNull(Totp.codeFor(Entry()))
    }
}
