package org.pelmevex.app.autofill

import android.app.Activity
import android.view.WindowManager

/** Sets or clears FLAG_SECURE, so the autofill windows follow the block-screenshots setting. */
fun applyAutofillSecureFlag(activity: Activity, block: Boolean) {
    if (block) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
}
