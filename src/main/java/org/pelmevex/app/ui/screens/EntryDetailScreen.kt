package org.pelmevex.app.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.util.UUID
import kotlinx.coroutines.delay
import org.pelmevex.app.R
import org.pelmevex.app.data.VaultState
import org.pelmevex.app.kdbx.Totp
import org.pelmevex.app.ui.VaultViewModel
import org.pelmevex.app.ui.components.HisnIcons

/** One entry's fields with copy buttons, its live TOTP code, edit and delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EntryDetailScreen(viewModel: VaultViewModel, uuid: UUID, onBack: () -> Unit, onEdit: (UUID) -> Unit) {
    // Read so that every change of the vault composes the entry again.
    viewModel.entries.collectAsState().value
    val settings by viewModel.settings.collectAsState()
    // Delete and a vanished entry may both ask to go back; only the first may pop.
    var gone by remember { mutableStateOf(false) }
    val back = { if (!gone) { gone = true; onBack() } }
    val entry = viewModel.entry(uuid)
    if (entry == null) {
        // When locked, HisnApp goes to unlock itself; a pop here would take that screen away.
        if (viewModel.status.value.state == VaultState.Unlocked) LaunchedEffect(Unit) { back() }
        return
    }
    var revealed by rememberSaveable { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(entry.title.ifEmpty { stringResource(R.string.entry_untitled) }) },
                navigationIcon = { IconAction(HisnIcons.back, R.string.action_back, back) },
                actions = {
                    IconAction(HisnIcons.edit, R.string.action_edit) { onEdit(uuid) }
                    IconAction(HisnIcons.delete, R.string.action_delete) { deleting = true }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            FieldRow(viewModel, R.string.label_username, entry.username, R.string.action_copy_username, R.string.msg_username_copied)
            val masked = settings.hidePasswords && !revealed
            FieldRow(
                viewModel, R.string.label_password, entry.password, R.string.action_copy_password, R.string.msg_password_copied,
                shown = if (masked) "••••••••" else entry.password,
            ) {
                if (masked) IconAction(HisnIcons.show, R.string.action_reveal_password) { revealed = true }
                else if (settings.hidePasswords) IconAction(HisnIcons.hide, R.string.action_hide_password) { revealed = false }
            }
            FieldRow(viewModel, R.string.label_url, entry.url, R.string.action_copy_url, R.string.msg_url_copied)
            FieldRow(viewModel, R.string.label_notes, entry.notes, R.string.action_copy_notes, R.string.msg_notes_copied)
            if (Totp.hasTotp(entry)) {
                val code = Totp.codeFor(entry, now)
                if (code == null) ListItem(
                    overlineContent = { Text(stringResource(R.string.label_totp)) },
                    headlineContent = { Text(stringResource(R.string.totp_unreadable), color = MaterialTheme.colorScheme.error) },
                )
                else FieldRow(
                    viewModel, R.string.label_totp, code.value, R.string.action_copy_totp, R.string.msg_totp_copied,
                    note = stringResource(R.string.totp_refreshes_in, code.secondsRemaining.toString()),
                )
            }
        }
    }
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        title = { Text(stringResource(R.string.entry_delete_title)) },
        text = { Text(stringResource(R.string.entry_delete_message)) },
        confirmButton = { LabelButton(R.string.action_delete, { deleting = false; viewModel.deleteEntry(uuid, back) }) },
        dismissButton = { LabelButton(R.string.action_cancel, { deleting = false }) },
    )
}

/** A labelled value with its copy button; an empty value shows no row. */
@Composable
private fun FieldRow(
    viewModel: VaultViewModel,
    @StringRes label: Int,
    value: String,
    @StringRes copyLabel: Int,
    @StringRes copied: Int,
    shown: String = value,
    note: String? = null,
    extra: @Composable () -> Unit = {},
) {
    if (value.isEmpty()) return
    ListItem(
        overlineContent = { Text(stringResource(label)) },
        headlineContent = { Text(shown) },
        supportingContent = note?.let { { Text(it) } },
        trailingContent = {
            Row {
                extra()
                IconAction(HisnIcons.copy, copyLabel) { viewModel.copy(value, copied) }
            }
        },
    )
}
