/*
 * Sets this activity's secure flag from the current blockScreenshots setting, read once per call.
 */
package org.pelmevex.app.autofill

import androidx.compose.runtime.State
import org.pelmevex.app.data.HisnSettings

internal fun AutofillSaveActivity.applyScreenshotBlock(settings: State<HisnSettings>) {
    applyAutofillSecureFlag(this, settings.value.blockScreenshots)
}
