/*
 * Renders one candidate row of a lazy list, marking it selected when its uuid equals the state's
 * selection, and selecting it on click.
 */
package org.pelmevex.app.autofill

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SaveFormItemContent(
    private val items: List<AutofillSaveActivity.Candidate>,
    private val activity: AutofillSaveActivity,
    private val state: AutofillSaveActivity.SaveUi,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        val selected = c.uuid == state.selected
        // Remembered per activity and candidate, so the lambda keeps its identity across
        // recompositions.
        val onSelect = remember(activity, c) {
            { activity.ui.value = activity.ui.value.copy(selected = c.uuid) }
        }
        activity.CandidateRow(c, selected, onSelect)
    }
}
