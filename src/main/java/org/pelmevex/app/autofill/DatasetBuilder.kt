package org.pelmevex.app.autofill

import android.content.Context
import android.content.IntentSender
import android.service.autofill.Dataset
import android.service.autofill.SaveInfo
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import org.pelmevex.app.R
import org.pelmevex.app.kdbx.Entry

/** Datasets (shown as R.layout.autofill_item rows) and save info of fill responses. */
@Suppress("DEPRECATION") // Dataset.Builder(RemoteViews) and setValue are what API 26-32 offer.
object DatasetBuilder {
    /** The entry's user name and password for the fields found; null when it has nothing for them. */
    fun entryDataset(context: Context, entry: Entry, usernameId: AutofillId?, passwordId: AutofillId?): Dataset? {
        val values = listOf(usernameId to entry.username, passwordId to entry.password)
            .mapNotNull { (id, value) -> if (id != null && value.isNotEmpty()) id to value else null }
        if (values.isEmpty()) return null
        val title = entry.title.ifEmpty { context.getString(R.string.entry_untitled) }
        val subtitle = entry.username.ifEmpty { context.getString(R.string.autofill_prompt_no_username) }
        val builder = Dataset.Builder(presentation(context, title, subtitle))
        for ((id, value) in values) builder.setValue(id, AutofillValue.forText(value))
        return builder.build()
    }

    /** An item that opens [intentSender]; its values come from the window's result. */
    fun authDataset(
        context: Context, usernameId: AutofillId?, passwordId: AutofillId?, title: String, subtitle: String, intentSender: IntentSender,
    ): Dataset? {
        val ids = listOfNotNull(usernameId, passwordId).ifEmpty { return null }
        val builder = Dataset.Builder(presentation(context, title, subtitle)).setAuthentication(intentSender)
        for (id in ids) builder.setValue(id, null)
        return builder.build()
    }

    /** Save is offered once the password was typed (a save needs one); the user name rides along. */
    fun saveInfo(usernameId: AutofillId?, passwordId: AutofillId?): SaveInfo? {
        val required = passwordId ?: return null
        val builder = SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_USERNAME or SaveInfo.SAVE_DATA_TYPE_PASSWORD, arrayOf(required))
        if (usernameId != null) builder.setOptionalIds(arrayOf(usernameId))
        return builder.build()
    }

    private fun presentation(context: Context, title: String, subtitle: String) =
        RemoteViews(context.packageName, R.layout.autofill_item).apply {
            setTextViewText(R.id.autofill_title, title)
            setTextViewText(R.id.autofill_subtitle, subtitle)
        }
}
