/*
 * Function object that forwards a no-argument call to the activity's unlockWithBiometric.
 */
package org.pelmevex.app.autofill

internal class AutofillSaveContentBiometric(private val activity: AutofillSaveActivity) : () -> Unit {
    override fun invoke() {
        activity.unlockWithBiometric()
    }
}
