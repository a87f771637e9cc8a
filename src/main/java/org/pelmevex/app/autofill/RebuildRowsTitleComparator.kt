/*
 * Applies thenComparator first and compares titles with the activity's collator only when that
 * result is 0. Title order therefore only breaks ties, and it follows the collator's locale rules.
 */
package org.pelmevex.app.autofill

internal class RebuildRowsTitleComparator(private val thenComparator: Comparator<AutofillPickerActivity.PickerRow>, private val activity: AutofillPickerActivity) : Comparator<AutofillPickerActivity.PickerRow> {
    override fun compare(a: AutofillPickerActivity.PickerRow, b: AutofillPickerActivity.PickerRow): Int {
        val result = thenComparator.compare(a, b)
        if (result != 0) {
            return result
        } else {
            return activity.collator.compare(a.title, b.title)
        }
    }
}
