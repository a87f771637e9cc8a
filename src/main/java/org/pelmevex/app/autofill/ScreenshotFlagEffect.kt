/*
 * An effect body that passes the current blockScreenshots setting to applyAutofillSecureFlag for
 * the activity, reading the state value again each time it runs.
 */
package org.pelmevex.app.autofill

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.pelmevex.app.data.HisnSettings

internal class ScreenshotFlagEffect(
    private val activity: AutofillPickerActivity,
    private val settingsState: State<HisnSettings>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        applyAutofillSecureFlag(activity, settingsState.value.blockScreenshots)
    }
}
