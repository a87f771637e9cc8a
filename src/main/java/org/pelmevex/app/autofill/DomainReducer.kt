package org.pelmevex.app.autofill

// SKELETON
object DomainReducer {
    fun hostOf(webDomain: String?): String? = TODO()
    fun registrableDomain(host: String): String? = TODO()
}
