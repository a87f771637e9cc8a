package org.pelmevex.app.autofill

import android.content.Intent

/** Intent extras of the autofill windows; a host marks a web target, else it is an app. */
object AutofillConstants {
    const val EXTRA_PACKAGE = "org.pelmevex.app.autofill.PACKAGE"
    const val EXTRA_LABEL = "org.pelmevex.app.autofill.LABEL"
    const val EXTRA_HOST = "org.pelmevex.app.autofill.HOST"
    const val EXTRA_USERNAME_IDS = "org.pelmevex.app.autofill.USERNAME_IDS"
    const val EXTRA_PASSWORD_IDS = "org.pelmevex.app.autofill.PASSWORD_IDS"
    const val EXTRA_USERNAME = "org.pelmevex.app.autofill.USERNAME"
    const val EXTRA_PASSWORD = "org.pelmevex.app.autofill.PASSWORD"

    fun writeTarget(intent: Intent, target: AutofillTarget): Intent = intent.putExtra(EXTRA_PACKAGE, target.packageName).apply {
        when (target) {
            is AutofillTarget.Web -> putExtra(EXTRA_HOST, target.host)
            is AutofillTarget.App -> putExtra(EXTRA_LABEL, target.appLabel)
        }
    }

    /** The domain is derived from the host again, as the service did. */
    fun readTarget(intent: Intent): AutofillTarget? {
        val pkg = intent.getStringExtra(EXTRA_PACKAGE) ?: return null
        return AutofillTarget.of(pkg, intent.getStringExtra(EXTRA_HOST), intent.getStringExtra(EXTRA_LABEL))
    }
}
