/*
 * Unlocks the repository with the biometric cipher result and shows the UI as busy while the call
 * runs. On success it shows the entry list; on failure it sets the failure message.
 */
package org.pelmevex.app.autofill

import kotlinx.coroutines.CoroutineScope
import org.pelmevex.app.R

internal class UnlockBiometricAction(
    private val activity: AutofillPickerActivity,
    private val cipherResult: ByteArray,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clearing message here stops an older error from staying on screen during the new
        // attempt.
        activity.ui.value = activity.ui.value.copy(busy = true, message = null)
        val r = activity.repo.unlockWithBiometric(cipherResult)
        activity.ui.value = activity.ui.value.copy(busy = false)
        if (r.isSuccess) activity.showList()
        if (r.exceptionOrNull() != null) activity.ui.value = activity.ui.value.copy(message = activity.getString(R.string.error_biometric_unlock_failed))
    }
}
