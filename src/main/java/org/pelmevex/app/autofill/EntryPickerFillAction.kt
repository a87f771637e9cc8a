package org.pelmevex.app.autofill

// Row click handler: fills the autofill request with the clicked entry.
internal class EntryPickerFillAction(
    private val activity: AutofillPickerActivity,
    private val row: AutofillPickerActivity.PickerRow,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * The row is captured at construction, so its own uuid is filled.
     */
    override fun invoke() = activity.fillWith(row.uuid)
}
