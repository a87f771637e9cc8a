package org.pelmevex.app.autofill

import android.content.Intent

/** Intent extras shared by the service and the autofill windows, and the target's reader and writer. */
object AutofillConstants {
    const val EXTRA_PACKAGE = "org.pelmevex.app.autofill.PACKAGE"
    const val EXTRA_LABEL = "org.pelmevex.app.autofill.LABEL"
    const val EXTRA_HOST = "org.pelmevex.app.autofill.HOST"
    const val EXTRA_DOMAIN = "org.pelmevex.app.autofill.DOMAIN"
    const val EXTRA_USERNAME_IDS = "org.pelmevex.app.autofill.USERNAME_IDS"
    const val EXTRA_PASSWORD_IDS = "org.pelmevex.app.autofill.PASSWORD_IDS"
    const val EXTRA_USERNAME = "org.pelmevex.app.autofill.USERNAME"
    const val EXTRA_PASSWORD = "org.pelmevex.app.autofill.PASSWORD"

    /** A host marks a web target; without one the target is an app. */
    fun writeTarget(intent: Intent, target: AutofillTarget): Intent = intent.putExtra(EXTRA_PACKAGE, target.packageName).apply {
        when (target) {
            is AutofillTarget.Web -> putExtra(EXTRA_HOST, target.host).putExtra(EXTRA_DOMAIN, target.domain)
            is AutofillTarget.App -> putExtra(EXTRA_LABEL, target.appLabel)
        }
    }

    fun readTarget(intent: Intent): AutofillTarget? {
        val pkg = intent.getStringExtra(EXTRA_PACKAGE) ?: return null
        val host = intent.getStringExtra(EXTRA_HOST) ?: return AutofillTarget.App(pkg, intent.getStringExtra(EXTRA_LABEL))
        return AutofillTarget.Web(pkg, intent.getStringExtra(EXTRA_DOMAIN) ?: host, host)
    }
}
