/*
 * Draws one row of the picker's lazy list. It looks up the item at the given index and keeps one
 * click handler for each activity and row pair across recompositions. It then draws the row with
 * activity.PickerEntryRow, and it skips the whole body when nothing has changed.
 */
package org.pelmevex.app.autofill

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class EntryPickerItemContent(private val items: List<*>, private val activity: AutofillPickerActivity) : kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer, Int, kotlin.Unit> {
    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Where the caller left these bits clear, the composer checks scope itself and sets 4 if
        // it changed or 2 if not; the next line does the same for index with 32 or 16.
        if ((changed and 6) == 0) { dirty = dirty or if (composer.changed(scope)) 4 else 2 }
        if ((changed and 48) == 0) { dirty = dirty or if (composer.changed(index)) 32 else 16 }
        // The masked value equals 146 only when bits 2, 16 and 128 are set and bit 1 is clear;
        // only then may the body be skipped.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            // Every index the list asks for must hold a PickerRow, or this cast throws.
            val row = items[index] as AutofillPickerActivity.PickerRow
            composer.startReplaceGroup(1159583361)
            sourceInformation(composer, "CN(row)*323@12675L22,323@12639L59:AutofillPickerActivity.kt#atdjon")
            // remember(activity, row) { EntryPickerFillAction(activity, row) }
            sourceInformationMarkerStart(composer, -793876963, "CC(remember):AutofillPickerActivity.kt#9igjgp")
            val invalid = composer.changedInstance(activity) or composer.changedInstance(row)
            var remembered = composer.rememberedValue()
            // A new handler is built on first composition or when either instance changed;
            // otherwise the same instance is reused.
            if (invalid || remembered === Composer.Empty) {
                remembered = EntryPickerFillAction(activity, row)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Passing 0 leaves PickerEntryRow to run its own change checks.
            activity.PickerEntryRow(
                row,
                onClick,
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // On skip, the row emitted last time stays on screen.
            composer.skipToGroupEnd()
        }
    }
}
