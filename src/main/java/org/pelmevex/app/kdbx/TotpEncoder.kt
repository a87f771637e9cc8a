package org.pelmevex.app.kdbx

/** Digit encoding for TOTP codes. */
enum class TotpEncoder(val alphabet: String, val shortName: String) {
    /** Standard numeric codes. */
    Base10("0123456789", ""),
    /** Steam Guard's 26-character alphabet. */
    Steam("23456789BCDFGHJKMNPQRTVWXY", "");
}
