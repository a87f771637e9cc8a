package org.pelmevex.app.kdbx

object Totp {
    fun hasTotp(entry: Entry): Boolean = TODO()
    fun codeFor(entry: Entry, nowMillis: Long = System.currentTimeMillis()): TotpCode? = TODO()
}
