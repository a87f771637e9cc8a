/*
 * Handles a save request: the intent carries the target and the user name and password captured
 * from the form. Once the vault is open, showForm lists the entries that AutofillMatcher matches
 * to the target and preselects one whose user name equals the captured one. save then updates a
 * copy of the chosen entry with the new password, or adds a new entry with title, user name,
 * binding URL and password. It sets RESULT_OK and finishes only when the repository write
 * succeeds.
 */
package org.pelmevex.app.autofill

import android.app.Activity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.pelmevex.app.R
import org.pelmevex.app.data.HisnSettings
import org.pelmevex.app.data.VaultState
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.ui.theme.HisnTheme

/** Opened for a save request: writes the captured password into the chosen matching entry, or a new one. */
class AutofillSaveActivity : AutofillWindowActivity() {
    /**
     * A null selected means the new-entry choice. error holds the text passed to showProgress.
     */
    data class SaveUi(val busy: Boolean = false, val error: String? = null, val selected: UUID? = null)
    data class Candidate(val uuid: UUID, val title: String, val username: String)

    val ui: MutableState<SaveUi> = mutableStateOf(SaveUi())

    /**
     * Missing extras become empty strings, so a request with no captured user name preselects
     * nothing and a new entry gets an empty UserName.
     */
    private val username by lazy { intent.getStringExtra(AutofillConstants.EXTRA_USERNAME).orEmpty() }
    private val password by lazy { intent.getStringExtra(AutofillConstants.EXTRA_PASSWORD).orEmpty() }

    /** Null until the vault is open and the form is shown. */
    private val candidates = mutableStateOf<List<Candidate>?>(null)

    override fun screenshotEffect(settings: State<HisnSettings>): suspend CoroutineScope.() -> Unit =
        { applyScreenshotBlock(settings) }

    override fun showProgress(busy: Boolean, message: String?) {
        ui.value = ui.value.copy(busy = busy, error = message)
    }

    override fun showVault() = showForm()

    @Composable
    override fun Content() {
        val status = repo.status.collectAsState().value
        // Until showForm has set candidates, AutofillWindow falls back to its unlock branch even
        // for an unlocked vault.
        val list = candidates.value
        AutofillWindow(
            stringResource(R.string.autofill_save_title),
            stringResource(R.string.autofill_saving_for, target.displayName()),
            ui.value.error,
            ui.value.busy,
            status,
            open = status.state == VaultState.Unlocked && list != null,
            onDismiss = AutofillSaveContentCancelDialog(this),
            onClose = AutofillSaveContentCancelForm(this),
            onUnlock = AutofillSaveContentUnlock(this),
            onBiometric = AutofillSaveContentBiometric(this),
            onCancel = AutofillSaveContentCancel(this),
        ) { if (list != null) SaveForm(list) }
    }

    @Composable
    private fun ColumnScope.SaveForm(list: List<Candidate>) {
        val state = ui.value
        // An empty list still shows the form, where only the new-entry choice can be made.
        Text(stringResource(if (list.isEmpty()) R.string.autofill_save_no_candidates else R.string.autofill_save_choose_entry))
        val itemContent = SaveFormItemContent(list, this@AutofillSaveActivity, state)
        @Suppress("UNCHECKED_CAST")
        LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            // The new-entry option is always the first row and is marked while selected is null.
            item { Choice(stringResource(R.string.autofill_save_new), null, state.selected == null) { ui.value = ui.value.copy(selected = null) } }
            items(
                list.size,
                SaveFormItemKey({ (it as Candidate).uuid }, list) as (Int) -> Any,
                SaveFormItemContentType(SaveFormNoContentType, list),
            ) { itemContent(this, it) }
        }
        // Disabled while busy, which save sets at the start of its coroutine.
        Button(onClick = AutofillSaveFormSave(this@AutofillSaveActivity), enabled = !state.busy, modifier = Modifier.fillMaxWidth(), content = saveButtonContent)
        TextButton(onClick = AutofillSaveFormCancel(this@AutofillSaveActivity)) { Text(stringResource(R.string.action_cancel)) }
    }

    @Composable
    fun CandidateRow(c: Candidate, selected: Boolean, onSelect: () -> Unit) {
        Choice(c.title.ifEmpty { stringResource(R.string.entry_untitled) }, c.username.ifEmpty { stringResource(R.string.entry_no_username) }, selected, onSelect)
    }

    @Composable
    private fun Choice(title: String, detail: String?, selected: Boolean, onSelect: () -> Unit) {
        Row(Modifier.fillMaxWidth().selectable(selected, onClick = onSelect).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected, onClick = null)
            // With a detail, a title "Mail" and user "me" read "Mail · me". The new-entry row
            // passes no detail and shows only its title.
            Text(if (detail == null) title else "$title · $detail", color = if (selected) HisnTheme.palette.strong else HisnTheme.palette.muted)
        }
    }

    /** The entries matching the target; one with the captured user name is chosen up front. */
    fun showForm() {
        // Matches are filtered but not sorted, so they stay in repository order.
        val list = repo.entries().filter { AutofillMatcher.scoreOf(it, target) != null }.map { Candidate(it.uuid, it.title, it.username) }
        // Every call resets the selection. When several candidates share the captured user name,
        // the first in list order wins.
        ui.value = ui.value.copy(selected = list.firstOrNull { username.isNotEmpty() && it.username == username }?.uuid)
        candidates.value = list
    }

    fun unlockWithBiometric() = promptBiometric { lifecycleScope.launch { performBiometricUnlock(it) } }

    /** The chosen entry gets the password (its old version goes to history); else a new entry is added. */
    fun save() {
        // Without meta the tap does nothing. The protect flags used for each field below come from
        // meta.
        val meta = repo.meta() ?: return
        // Looked up before launching. A selected uuid that no longer resolves gives null, so a new
        // entry is added instead.
        val chosen = ui.value.selected?.let { repo.entry(it) }
        lifecycleScope.launch {
            showProgress(true, null)
            // Not `apply`: inside it, username and password would be the entry's own.
            val entry = chosen?.copy() ?: Entry()
            // Only a new entry gets title, user name and URL. A chosen entry keeps its own values,
            // and only its password changes.
            if (chosen == null) {
                entry.set("Title", target.suggestedTitle(), meta.protectTitle)
                entry.set("UserName", username, meta.protectUserName)
                entry.set("URL", AutofillMatcher.bindingUrlFor(target), meta.protectUrl)
            }
            entry.set("Password", password, meta.protectPassword)
            // The copied chosen entry goes through updateEntry and a new one through addEntry.
            // isSuccess reduces the Result to a flag.
            val saved = (if (chosen != null) repo.updateEntry(entry) else repo.addEntry(entry)).isSuccess
            showProgress(false, if (saved) null else getString(R.string.error_save_failed))
            // On failure the window stays open with the error and the same selection, so the user
            // can press save again.
            if (saved) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
