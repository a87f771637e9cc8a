/*
 * Function object that passes the entered password on to the activity's unlock.
 */
package org.pelmevex.app.autofill

internal class AutofillSaveContentUnlock(private val activity: AutofillSaveActivity) : (String) -> Unit {
    override fun invoke(password: String) {
        activity.unlock(password)
    }
}
