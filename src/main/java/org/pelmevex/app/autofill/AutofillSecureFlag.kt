package org.pelmevex.app.autofill

import android.app.Activity

// SKELETON
fun applyAutofillSecureFlag(activity: Activity, block: Boolean): Unit = TODO()
