/*
 * The arguments are swapped, so rows with the greater matched value sort first.
 */
package org.pelmevex.app.autofill

internal class RebuildRowsMatchedComparator : Comparator<AutofillPickerActivity.PickerRow> {
    override fun compare(a: AutofillPickerActivity.PickerRow, b: AutofillPickerActivity.PickerRow): Int {
        return kotlin.comparisons.compareValues(b.matched, a.matched)
    }
}
