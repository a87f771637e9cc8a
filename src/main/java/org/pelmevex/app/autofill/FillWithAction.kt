/*
 * Finishes an autofill request. When bind is true, it marks the UI busy and saves the linked entry
 * first. It then records activity, returns the dataset as an OK result, and closes the activity.
 */
package org.pelmevex.app.autofill

import android.app.Activity
import android.service.autofill.Dataset
import kotlinx.coroutines.CoroutineScope
import org.pelmevex.app.kdbx.Entry

internal class FillWithAction(
    private val bind: Boolean,
    private val activity: AutofillPickerActivity,
    private val linked: Entry,
    private val dataset: Dataset,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (bind) {
            activity.ui.value = activity.ui.value.copy(busy = true)
            activity.repo.updateEntry(linked)
        }
        activity.repo.noteActivity()
        activity.setResult(Activity.RESULT_OK, AutofillFlow.resultIntent(dataset))
        activity.finish()
    }
}
