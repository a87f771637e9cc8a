/*
 * Unlocks the repository with the biometric cipher result, marking the UI busy meanwhile, then
 * shows the form or an error.
 */
package org.pelmevex.app.autofill

import org.pelmevex.app.R

internal suspend fun AutofillSaveActivity.performBiometricUnlock(cipherResult: ByteArray) {
    ui.value = ui.value.copy(busy = true, error = null)
    val r = repo.unlockWithBiometric(cipherResult)
    // Busy is cleared before the result is checked, so both outcomes leave the UI idle.
    ui.value = ui.value.copy(busy = false)
    r.onSuccess { showForm() }
    r.onFailure {
        ui.value = ui.value.copy(error = getString(R.string.error_biometric_unlock_failed))
    }
}
