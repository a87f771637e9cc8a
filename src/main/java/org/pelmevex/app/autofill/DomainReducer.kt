package org.pelmevex.app.autofill

import com.google.common.net.InternetDomainName
import java.net.URI

/** Hosts and registrable domains of web addresses, by the Public Suffix List that Guava carries. */
object DomainReducer {

    /**
     * The lower-case host of a domain or URL, without scheme, user, port, path and a leading "www."
     * (both sides of a match go through here, so "www." never decides one); null when blank or invalid.
     */
    fun hostOf(webDomain: String?): String? {
        val s = webDomain?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val host = runCatching { URI(if ("://" in s) s else "http://$s").host }.getOrNull() ?: return null
        return host.trimEnd('.').removePrefix("www.").takeIf { it.isNotEmpty() }
    }

    /** "login.example.co.uk" -> "example.co.uk"; null for IP addresses, public suffixes and single labels. */
    fun registrableDomain(host: String): String? = runCatching {
        val name = InternetDomainName.from(host)
        if (name.isUnderPublicSuffix) name.topPrivateDomain().toString() else null
    }.getOrNull()
}
