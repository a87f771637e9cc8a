/*
 * Turns an autofill request intent into a target, builds the response the system shows, and wraps
 * picker results for return. fillResponseFor adds one dataset per entry that DatasetBuilder
 * accepts, then a search item whose IntentSender comes from pickerSender and opens
 * AutofillPickerActivity for the same target and field ids. Save info is attached only when the
 * caller asks for it.
 */
package org.pelmevex.app.autofill

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Parcelable
import android.service.autofill.FillResponse
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import org.pelmevex.app.R
import org.pelmevex.app.kdbx.Entry

/**
 * Assembles the targets, intents and fill responses of the KDBX autofill flow.
 */
object AutofillFlow {

    /**
     * Fixed request code: with FLAG_CANCEL_CURRENT, each new picker sender cancels any earlier
     * matching pending intent.
     */
    private const val RC_PICK_AFTER_UNLOCK = 0x4202

    /** Web targets from apps that aren't known browsers are treated as app targets. */
    fun targetOf(intent: Intent): AutofillTarget? = when (val target = AutofillConstants.readTarget(intent)) {
        is AutofillTarget.App -> target
        is AutofillTarget.Web ->
            if (BrowserRegistry.isBrowser(target.packageName)) target
            else AutofillTarget.App(target.packageName)
        // An intent without a readable target yields null.
        null -> null
    }

    /**
     * Wraps a dataset or response under the platform's authentication-result extra.
     */
    fun resultIntent(result: Parcelable): Intent =
        Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, result)

    /**
     * Builds the picker response: one dataset per entry, plus a "search in Hisn"
     * item that opens the picker. Returns null when no entry yields a dataset.
     */
    fun fillResponseFor(
        context: Context,
        entries: List<Entry>,
        usernameId: AutofillId?,
        passwordId: AutofillId?,
        target: AutofillTarget,
        offerSave: Boolean,
    ): FillResponse? {
        val response = FillResponse.Builder()
        // Counts only entries for which DatasetBuilder returned a dataset.
        var added = 0
        for (entry in entries) {
            DatasetBuilder.entryDataset(context, entry, usernameId, passwordId)?.let {
                response.addDataset(it)
                added++
            }
        }
        // Returning before the search item is added means a response never holds only the picker
        // item.
        if (added == 0) return null
        DatasetBuilder.authDataset(
            context,
            usernameId,
            passwordId,
            context.getString(R.string.autofill_search_in_hisn),
            target.displayName(),
            pickerSender(context, target, usernameId, passwordId),
        )?.let { response.addDataset(it) }
        // Even when a save is offered, no save info is set if DatasetBuilder returns null for
        // these ids.
        if (offerSave) DatasetBuilder.saveInfo(usernameId, passwordId)?.let { response.setSaveInfo(it) }
        return response.build()
    }

    /**
     * Missing ids become empty lists. On Android 12 and later, FLAG_MUTABLE lets the system add
     * its extras to the intent when it launches the picker.
     */
    internal fun pickerSender(
        context: Context,
        target: AutofillTarget,
        usernameId: AutofillId?,
        passwordId: AutofillId?,
    ): IntentSender =
        PendingIntent.getActivity(
            context,
            RC_PICK_AFTER_UNLOCK,
            AutofillPickerActivity.intentFor(
                context,
                target,
                listOfNotNull(usernameId),
                listOfNotNull(passwordId),
            ),
            PendingIntent.FLAG_CANCEL_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        ).intentSender
}
