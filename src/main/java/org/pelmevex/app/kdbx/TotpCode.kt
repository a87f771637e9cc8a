package org.pelmevex.app.kdbx

/** A generated TOTP code together with the seconds left in its time step. */
data class TotpCode(
    val value: String,
    val secondsRemaining: Int,
    val period: Int,
) {
    /** Fraction of the period still remaining; 0f when the period is not positive. */
    val fractionRemaining: Float
        get() = if (period <= 0) 0f else secondsRemaining.toFloat() / period.toFloat()
}
