package org.pelmevex.app.kdbx

/** TOTP hashing algorithm. */
enum class TotpAlgorithm(val macName: String, val label: String) {
    Sha1("HmacSHA1", "SHA1"),
    Sha256("HmacSHA256", "SHA256"),
    Sha512("HmacSHA512", "SHA512");

    companion object {
        /** Defaults to SHA-1 when the name is absent or unrecognised. */
        fun fromName(name: String?): TotpAlgorithm = when (name?.trim()?.uppercase()) {
            "SHA256", "HMAC-SHA-256", "HMACSHA256" -> Sha256
            "SHA512", "HMAC-SHA-512", "HMACSHA512" -> Sha512
            else -> Sha1
        }
    }
}
