package org.pelmevex.app.autofill

import android.net.Uri
import com.google.common.net.InternetDomainName

/** Hosts and registrable domains of web addresses, by the Public Suffix List that Guava carries. */
object DomainReducer {
    /** The lower-case host of a domain or URL without a leading "www." (so it never decides a match); null if invalid. */
    fun hostOf(webDomain: String?): String? {
        val s = webDomain?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val host = Uri.parse(if ("://" in s) s else "http://$s").host ?: return null
        return host.trimEnd('.').removePrefix("www.").takeIf { it.isNotEmpty() }
    }

    /** "login.example.co.uk" -> "example.co.uk"; null for IP addresses and public suffixes. */
    fun registrableDomain(host: String): String? = runCatching {
        val name = InternetDomainName.from(host)
        if (name.isUnderPublicSuffix) name.topPrivateDomain().toString() else null
    }.getOrNull()
}
