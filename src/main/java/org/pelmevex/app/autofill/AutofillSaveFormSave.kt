/*
 * Function object that forwards a no-argument call to the activity's save.
 */
package org.pelmevex.app.autofill

internal class AutofillSaveFormSave(private val activity: AutofillSaveActivity) : () -> Unit {
    override fun invoke() {
        activity.save()
    }
}
