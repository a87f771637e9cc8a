package org.pelmevex.app.autofill

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import java.util.UUID
import org.pelmevex.app.data.VaultRepository

// SKELETON
class AutofillSaveActivity : FragmentActivity() {
    data class SaveUi(val busy: Boolean = false, val error: String? = null, val selected: UUID? = null)
    data class Candidate(val uuid: UUID, val title: String, val username: String)

    val ui: MutableState<SaveUi> get() = TODO()
    val repo: VaultRepository get() = TODO()
    fun showForm(): Unit = TODO()
    fun unlock(password: String): Unit = TODO()
    fun unlockWithBiometric(): Unit = TODO()
    fun cancel(): Unit = TODO()
    fun save(): Unit = TODO()

    @Composable
    fun CandidateRow(c: Candidate, selected: Boolean, onSelect: () -> Unit): Unit = TODO()
}
