package org.pelmevex.app.autofill

import android.content.Context
import android.content.Intent
import android.view.autofill.AutofillId
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import java.text.Collator
import java.util.UUID
import org.pelmevex.app.data.VaultRepository

// SKELETON
class AutofillPickerActivity : FragmentActivity() {
    data class PickerRow(val uuid: UUID, val title: String, val matched: Boolean)
    data class PickerUi(val busy: Boolean = false, val message: String? = null)

    val ui: MutableState<PickerUi> get() = TODO()
    val repo: VaultRepository get() = TODO()
    val collator: Collator get() = TODO()
    fun cancel(): Unit = TODO()
    fun unlock(password: String): Unit = TODO()
    fun unlockWithBiometric(): Unit = TODO()
    fun rebuildRows(query: String): Unit = TODO()
    fun fillWith(uuid: UUID): Unit = TODO()
    fun showList(): Unit = TODO()
    fun PickerEntryRow(row: PickerRow, onClick: () -> Unit, composer: Composer, changed: Int): Unit = TODO()

    companion object {
        fun intentFor(context: Context, target: AutofillTarget, usernameIds: List<AutofillId>, passwordIds: List<AutofillId>): Intent = TODO()
    }
}
