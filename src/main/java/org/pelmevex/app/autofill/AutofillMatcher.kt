package org.pelmevex.app.autofill

import org.pelmevex.app.kdbx.Entry

/** Scores how well an entry's URLs (URL and the `KP2A_URL_n` fields) reach an autofill target. */
object AutofillMatcher {
    private const val APP_SCHEME = "androidapp://"
    private const val SAME_HOST = 2
    private const val SAME_DOMAIN = 1

    /** The best score of the entry's URLs (higher is closer); null when none matches. */
    fun scoreOf(entry: Entry, target: AutofillTarget): Int? =
        entry.fields.filterKeys { it == "URL" || it.startsWith("KP2A_URL_") }.values
            .mapNotNull { scoreOf(it.value.trim(), target) }.maxOrNull()

    private fun scoreOf(url: String, target: AutofillTarget): Int? {
        val app = url.startsWith(APP_SCHEME, ignoreCase = true)
        return when (target) {
            is AutofillTarget.App ->
                if (app && url.substring(APP_SCHEME.length).trimEnd('/') == target.packageName) SAME_HOST else null
            is AutofillTarget.Web -> {
                // An app link never matches a website, even when the package reads like a host.
                val host = DomainReducer.hostOf(url)?.takeUnless { app } ?: return null
                when {
                    host == target.host -> SAME_HOST
                    (DomainReducer.registrableDomain(host) ?: host) == target.domain -> SAME_DOMAIN
                    else -> null
                }
            }
        }
    }

    /** The URL that matches [target] by its exact host or package. */
    fun bindingUrlFor(target: AutofillTarget): String = when (target) {
        is AutofillTarget.Web -> "https://${target.host}"
        is AutofillTarget.App -> APP_SCHEME + target.packageName
    }
}
