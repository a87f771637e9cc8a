/*
 * Lets the user pick a vault entry to fill into the form described by the intent. After the base
 * class opens or finds the vault, showVault calls rebuildRows, which fills the rows state that the
 * Compose list reads. query changes only inside rebuildRows, so the search field shows whatever
 * text rebuildRows last received. Tapping a row leads to fillWith, which builds a dataset for the
 * first user-name and password ids of the intent and, when the checkbox is ticked, binds a copy of
 * the entry to the target before the launched action continues.
 */
package org.pelmevex.app.autofill

import android.content.Context
import android.content.Intent
import android.view.autofill.AutofillId
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import java.text.Collator
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.pelmevex.app.R
import org.pelmevex.app.data.HisnSettings
import org.pelmevex.app.data.VaultState
import org.pelmevex.app.ui.components.HisnIcons
import org.pelmevex.app.ui.theme.HisnTheme

/**
 * Opened from the fill response's search/unlock item: lists the entries, matches first, and returns
 * the chosen one's dataset, optionally binding the entry to the target so it matches next time.
 */
class AutofillPickerActivity : AutofillWindowActivity() {
    /**
     * matched is true when any URL of the entry reaches the target, and it picks the link icon and
     * the suggested label.
     */
    data class PickerRow(val uuid: UUID, val title: String, val matched: Boolean)
    data class PickerUi(val busy: Boolean = false, val message: String? = null)

    /**
     * Always replaced with a copy, never changed in place, so each update is a new value that
     * Compose observes.
     */
    val ui: MutableState<PickerUi> = mutableStateOf(PickerUi())
    /**
     * Uses the ordering rules of the default locale.
     */
    val collator: Collator = Collator.getInstance()

    /**
     * Only the first id of each list is used. A missing or empty list gives null, which is passed
     * on to DatasetBuilder unchanged.
     */
    private val usernameId by lazy { idOf(AutofillConstants.EXTRA_USERNAME_IDS) }
    private val passwordId by lazy { idOf(AutofillConstants.EXTRA_PASSWORD_IDS) }
    private val rows = mutableStateOf(emptyList<PickerRow>())
    private val query = mutableStateOf("")
    private val rememberLink = mutableStateOf(false)

    override fun screenshotEffect(settings: State<HisnSettings>): suspend CoroutineScope.() -> Unit =
        ScreenshotFlagEffect(this, settings)

    override fun showProgress(busy: Boolean, message: String?) {
        ui.value = ui.value.copy(busy = busy, message = message)
    }

    override fun showVault() = showList()

    private fun idOf(extra: String): AutofillId? =
        IntentCompat.getParcelableArrayListExtra(intent, extra, AutofillId::class.java)?.firstOrNull()

    @Composable
    override fun Content() {
        // Collected here so the title switches from unlock to picker as soon as the repository
        // status changes.
        val status = repo.status.collectAsState().value
        val unlocked = status.state == VaultState.Unlocked
        AutofillWindow(
            stringResource(if (unlocked) R.string.autofill_picker_title else R.string.autofill_unlock_title),
            stringResource(R.string.autofill_filling_for, target.displayName()),
            ui.value.message,
            ui.value.busy,
            status,
            open = unlocked,
            onDismiss = ContentCancelDialogReference(this),
            onClose = ContentCancelFormReference(this),
            onUnlock = ContentUnlockReference(this),
            onBiometric = ContentBiometricReference(this),
            onCancel = ContentCancelReference(this),
        ) { EntryList() }
    }

    @Composable
    private fun ColumnScope.EntryList() {
        OutlinedTextField(
            value = query.value,
            onValueChange = EntryPickerRebuildReference(this@AutofillPickerActivity),
            leadingIcon = { Icon(HisnIcons.search, contentDescription = null) },
            placeholder = { Text(stringResource(R.string.action_search)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(rememberLink.value, onCheckedChange = { rememberLink.value = it })
            Text(stringResource(R.string.autofill_picker_remember_link, target.displayName()))
        }
        val list = rows.value
        if (list.isEmpty()) {
            // An empty list with no query means there is nothing to list. With a query, it means
            // nothing matched.
            Text(stringResource(if (query.value.isEmpty()) R.string.autofill_picker_empty else R.string.autofill_no_matches_message))
        }
        @Suppress("UNCHECKED_CAST")
        LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            // The key lambda maps each row to its uuid.
            items(
                list.size,
                EntryPickerItemsKey({ (it as PickerRow).uuid }, list) as (Int) -> Any,
                EntryPickerItemsContentType(EntryPickerNoContentType, list),
                EntryPickerItemContent(list, this@AutofillPickerActivity) as @Composable LazyItemScope.(Int) -> Unit,
            )
        }
        TextButton(onClick = EntryPickerCancelReference(this@AutofillPickerActivity)) { Text(stringResource(R.string.action_cancel)) }
    }

    /** Drawn from [EntryPickerItemContent], which hands over its composer. */
    fun PickerEntryRow(row: PickerRow, onClick: () -> Unit, composer: Composer, changed: Int) {
        // Built as a composable lambda and invoked directly with the caller's composer and change
        // flags, because this function itself is not annotated @Composable.
        val content: @Composable () -> Unit = {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (row.matched) HisnIcons.link else HisnIcons.key, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                // An empty title shows the untitled placeholder instead of a blank row.
                Text(row.title.ifEmpty { stringResource(R.string.entry_untitled) }, Modifier.weight(1f))
                if (row.matched) Text(stringResource(R.string.autofill_row_suggested), color = HisnTheme.palette.muted)
            }
        }
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, changed)
    }

    /**
     * The key from the prompt goes to UnlockBiometricAction, launched in the lifecycle scope, so
     * the work is cancelled if the window is destroyed.
     */
    fun unlockWithBiometric() = promptBiometric { lifecycleScope.launch(block = UnlockBiometricAction(this, it)) }

    /** Entries outside the recycle bin (searched when [query] is set), matches first, then by title. */
    fun rebuildRows(query: String) {
        // Stored before the lookup, so the search field and the empty-state text reflect this
        // query even when nothing is found.
        this.query.value = query
        // A query of only spaces lists every entry, while query.value still keeps the spaces.
        val entries = if (query.isBlank()) repo.entries() else repo.search(query, false)
        // Each entry is scored once here, and only whether a score exists is kept, not its size.
        rows.value = entries.map { PickerRow(it.uuid, it.title, AutofillMatcher.scoreOf(it, target) != null) }
            .sortedWith(RebuildRowsTitleComparator(RebuildRowsMatchedComparator(), this))
    }

    /**
     * Reapplies the current query, so the search text survives an unlock.
     */
    fun showList() = rebuildRows(query.value)

    fun fillWith(uuid: UUID) {
        // If the uuid no longer resolves to an entry, the tap does nothing.
        val entry = repo.entry(uuid) ?: return
        // When no dataset can be built, the message is shown and the window stays open for another
        // pick.
        val dataset = DatasetBuilder.entryDataset(this, entry, usernameId, passwordId)
            ?: return run { ui.value = ui.value.copy(message = getString(R.string.autofill_entry_has_nothing)) }
        // The binding goes on a copy: the repository keeps the old version in the entry's history.
        val linked = entry.copy()
        // A null meta counts as unprotected URLs. bind stays false unless the box is ticked and
        // AutofillBinding.bind returns true for the copy.
        val bind = rememberLink.value && AutofillBinding.bind(linked, target, repo.meta()?.protectUrl == true)
        lifecycleScope.launch(block = FillWithAction(bind, this, linked, dataset))
    }

    companion object {
        /**
         * The id lists are copied into ArrayLists because putParcelableArrayListExtra takes that
         * type. The target goes in through writeTarget.
         */
        fun intentFor(context: Context, target: AutofillTarget, usernameIds: List<AutofillId>, passwordIds: List<AutofillId>): Intent =
            AutofillConstants.writeTarget(Intent(context, AutofillPickerActivity::class.java), target)
                .putParcelableArrayListExtra(AutofillConstants.EXTRA_USERNAME_IDS, ArrayList(usernameIds))
                .putParcelableArrayListExtra(AutofillConstants.EXTRA_PASSWORD_IDS, ArrayList(passwordIds))
    }
}
