package org.pelmevex.app.autofill

import android.content.Intent

// SKELETON
object AutofillConstants {
    fun readTarget(intent: Intent): AutofillTarget? = TODO()
}
