package org.pelmevex.app.autofill

import android.app.Activity
import android.view.WindowManager.LayoutParams.FLAG_SECURE

/** Sets or clears FLAG_SECURE, so the autofill windows follow the block-screenshots setting. */
fun applyAutofillSecureFlag(activity: Activity, block: Boolean) =
    activity.window.setFlags(if (block) FLAG_SECURE else 0, FLAG_SECURE)
