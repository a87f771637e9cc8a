package org.pelmevex.app.autofill

import android.app.Activity
import android.os.Bundle
import androidx.activity.compose.setContent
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.launch
import org.pelmevex.app.R
import org.pelmevex.app.data.HisnSettings
import org.pelmevex.app.data.Prefs
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.data.VaultState
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.ui.theme.HisnTheme

/**
 * Opened for a save request: unlocks the vault, then writes the captured password into the chosen
 * matching entry, or a new entry for the target when none is chosen.
 */
class AutofillSaveActivity : FragmentActivity() {
    data class SaveUi(val busy: Boolean = false, val error: String? = null, val selected: UUID? = null)
    data class Candidate(val uuid: UUID, val title: String, val username: String)

    val ui: MutableState<SaveUi> = mutableStateOf(SaveUi())
    val repo: VaultRepository by lazy { AutofillVault.repository(this) }

    private lateinit var target: AutofillTarget
    private var username = ""
    private var password = ""

    /** Null until the vault is open and the form is shown. */
    private val candidates = mutableStateOf<List<Candidate>?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        target = AutofillFlow.targetOf(intent) ?: return cancel()
        username = intent.getStringExtra(AutofillConstants.EXTRA_USERNAME).orEmpty()
        password = intent.getStringExtra(AutofillConstants.EXTRA_PASSWORD).orEmpty()
        setContent {
            val settings = remember { Prefs.settings(this) }.collectAsState(HisnSettings())
            LaunchedEffect(settings.value.blockScreenshots) { applyScreenshotBlock(settings) }
            HisnTheme(settings.value.theme) { Content() }
        }
        lifecycleScope.launch {
            AutofillVault.settle(this@AutofillSaveActivity)
            if (repo.status.value.state == VaultState.Unlocked) showForm()
        }
    }

    @Composable
    private fun Content() {
        val status = repo.status.collectAsState().value
        val list = candidates.value
        AutofillWindow(
            stringResource(R.string.autofill_save_title),
            stringResource(R.string.autofill_saving_for, target.displayName()),
            ui.value.error,
        ) {
            when {
                status.state == VaultState.NoDatabase ->
                    AutofillNoVaultDialog(AutofillSaveContentCancelDialog(this@AutofillSaveActivity), AutofillSaveContentCancelForm(this@AutofillSaveActivity))
                status.state != VaultState.Unlocked || list == null -> AutofillUnlockForm(
                    busy = ui.value.busy,
                    hasBiometric = status.hasBiometric,
                    onUnlock = AutofillSaveContentUnlock(this@AutofillSaveActivity),
                    onBiometric = AutofillSaveContentBiometric(this@AutofillSaveActivity),
                    onCancel = AutofillSaveContentCancel(this@AutofillSaveActivity),
                )
                else -> SaveForm(list)
            }
        }
    }

    @Composable
    private fun ColumnScope.SaveForm(list: List<Candidate>) {
        val state = ui.value
        Text(stringResource(if (list.isEmpty()) R.string.autofill_save_no_candidates else R.string.autofill_save_choose_entry))
        val itemContent = SaveFormItemContent(list, this@AutofillSaveActivity, state)
        @Suppress("UNCHECKED_CAST")
        LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            item { Choice(stringResource(R.string.autofill_save_new), null, state.selected == null) { ui.value = ui.value.copy(selected = null) } }
            items(
                list.size,
                SaveFormItemKey({ (it as Candidate).uuid }, list) as (Int) -> Any,
                SaveFormItemContentType(SaveFormNoContentType, list),
            ) { itemContent(this, it) }
        }
        Button(onClick = AutofillSaveFormSave(this@AutofillSaveActivity), enabled = !state.busy, modifier = Modifier.fillMaxWidth(), content = buttonContent)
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
            Text(if (detail == null) title else "$title · $detail", color = if (selected) HisnTheme.palette.strong else HisnTheme.palette.muted)
        }
    }

    /** The entries matching the target; one with the captured user name is chosen up front. */
    fun showForm() {
        val list = repo.entries().filter { AutofillMatcher.scoreOf(it, target) != null }.map { Candidate(it.uuid, it.title, it.username) }
        ui.value = ui.value.copy(selected = list.firstOrNull { username.isNotEmpty() && it.username == username }?.uuid)
        candidates.value = list
    }

    fun unlock(password: String) {
        lifecycleScope.launch {
            ui.value = ui.value.copy(busy = true, error = null)
            val failure = unlockFailure(this@AutofillSaveActivity, repo, password)
            ui.value = ui.value.copy(busy = false, error = failure)
            if (failure == null) showForm()
        }
    }

    fun unlockWithBiometric() = withBiometricKey { lifecycleScope.launch { performBiometricUnlock(it) } }

    /** Where the biometric prompt will hand over the key it unlocks; until then it reports failure. */
    private fun withBiometricKey(onKey: (ByteArray) -> Unit) {
        ui.value = ui.value.copy(error = getString(R.string.error_biometric_unlock_failed))
    }

    fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /** The chosen entry gets the new password (its old version goes to history); else a new entry is added. */
    fun save() {
        val meta = repo.meta() ?: return
        val chosen = ui.value.selected?.let { repo.entry(it) }
        lifecycleScope.launch {
            ui.value = ui.value.copy(busy = true, error = null)
            // Not `apply`: inside it, username and password would be the entry's own.
            val entry = chosen?.copy() ?: Entry()
            if (chosen == null) {
                entry.set("Title", target.suggestedTitle(), meta.protectTitle)
                entry.set("UserName", username, meta.protectUserName)
                entry.set("URL", AutofillMatcher.bindingUrlFor(target), meta.protectUrl)
            }
            entry.set("Password", password, meta.protectPassword)
            val r = if (chosen != null) repo.updateEntry(entry) else repo.addEntry(entry)
            ui.value = ui.value.copy(busy = false)
            r.onSuccess { setResult(Activity.RESULT_OK); finish() }
                .onFailure { ui.value = ui.value.copy(error = getString(R.string.error_save_failed)) }
        }
    }
}
