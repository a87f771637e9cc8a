package org.pelmevex.app.autofill

/**
 * What the autofill window is being asked to match credentials against — the host app, or the
 * website a browser is showing.
 */
sealed class AutofillTarget {
    /**
     * Both kinds keep the owning package, so a Web target still records which browser asked.
     */
    abstract val packageName: String

    /** A native app. [appLabel] is the human-readable name, when one is known. */
    data class App(override val packageName: String, val appLabel: String? = null) : AutofillTarget()

    /**
     * A website rendered inside a browser. [domain] is the registrable domain to match against;
     * [host] is the exact host shown to the user. The domain falls back to the host when no
     * registrable domain can be derived.
     */
    data class Web(
        override val packageName: String,
        val domain: String,
        val host: String,
    ) : AutofillTarget()

    /** Display label for the fill prompt — website host, or app label falling back to the package. */
    fun displayName(): String = when (this) {
        is Web -> host
        is App -> appLabel ?: packageName
    }

    /** Default title for a credential saved from this target — website domain, or app label falling back to the package. */
    fun suggestedTitle(): String = when (this) {
        is Web -> domain
        is App -> appLabel ?: packageName
    }

    companion object {
        /**
         * Classifies a capture. A captured `webDomain` is promoted to [Web] **only when the package
         * is a known browser**. Otherwise the domain is discarded and the window is treated as a
         * plain [App].
         */
        fun of(packageName: String, webDomain: String?, appLabel: String? = null): AutofillTarget {
            // A missing or unusable webDomain yields an App before the browser check, so a Web
            // target always has a host.
            val host = DomainReducer.hostOf(webDomain) ?: return App(packageName, appLabel)
            // A domain captured in a non-browser package is ignored, so only known browsers are
            // matched by website.
            if (!BrowserRegistry.isBrowser(packageName)) return App(packageName, appLabel)
            // Without a derivable registrable domain, the exact host is matched instead.
            val registrable = DomainReducer.registrableDomain(host) ?: host
            return Web(packageName, registrable, host)
        }
    }
}
