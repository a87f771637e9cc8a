package org.pelmevex.app.autofill

import android.content.Context

/** The browsers whose reported web domain is trusted, and the signing pin of our own browser, Tayf. */
object BrowserRegistry {
    const val TAYF = "org.amanlabs.tayf"

    /** Placeholder until release: SHA-256 of the certificate Tayf is signed with. */
    private const val TAYF_SHA256 = "3f9a1c5e7b2d4f6081a3c5e7092b4d6f8a1c3e5079b2d4f6a8c1e3507b9d2f46"

    private val browsers = setOf(
        "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary", "org.chromium.chrome",
        "org.mozilla.firefox", "org.mozilla.firefox_beta", "org.mozilla.fenix", "org.mozilla.focus",
        "com.microsoft.emmx", "com.brave.browser", "com.opera.browser", "com.opera.mini.native",
        "com.vivaldi.browser", "com.sec.android.app.sbrowser", "com.duckduckgo.mobile.android",
        "com.kiwibrowser.browser", TAYF,
    )

    /** For the signature check. */
    @Volatile
    private var context: Context? = null

    fun attach(context: Context) {
        this.context = context.applicationContext
    }

    fun isBrowser(packageName: String): Boolean = packageName in browsers

    /** False before [attach], and when the installed Tayf has another signer. */
    fun isPinnedBrowser(packageName: String): Boolean =
        packageName == TAYF && context?.let { SignerCheck.signedWith(it, packageName, TAYF_SHA256) } == true
}
