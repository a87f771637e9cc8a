package org.pelmevex.app.autofill

import android.content.Context
import android.content.IntentSender
import android.service.autofill.Dataset
import android.service.autofill.SaveInfo
import android.view.autofill.AutofillId
import org.pelmevex.app.kdbx.Entry

// SKELETON
object DatasetBuilder {
    fun entryDataset(context: Context, entry: Entry, usernameId: AutofillId?, passwordId: AutofillId?): Dataset? = TODO()
    fun authDataset(context: Context, usernameId: AutofillId?, passwordId: AutofillId?, title: String, subtitle: String, intentSender: IntentSender): Dataset? = TODO()
    fun saveInfo(usernameId: AutofillId?, passwordId: AutofillId?): SaveInfo? = TODO()
}
