/*
 * Function object that forwards a no-argument call to the activity's cancel.
 */
package org.pelmevex.app.autofill

internal class AutofillSaveContentCancelForm(private val activity: AutofillSaveActivity) : () -> Unit {
    override fun invoke() {
        activity.cancel()
    }
}
