/*
 * Runs the sync page: a list of paired devices, each with sync-now and forget, a switch for a
 * local server with its pairing code, and backup export and import. Sync, pair, export and import
 * run in the view model's scope and report back through message or reportFailure, with merged
 * turning merge counts into one message. Three confirmations, forget, import and pair, are each
 * driven by one local state value and share Confirm. The server is stopped whenever the screen
 * leaves composition.
 */
package org.pelmevex.app.ui.screens

import android.content.ClipboardManager
import android.net.Uri
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.pelmevex.app.R
import org.pelmevex.app.data.VaultException
import org.pelmevex.app.kdbx.KdbxMerge
import org.pelmevex.app.sync.SyncManager
import org.pelmevex.app.ui.VaultViewModel
import org.pelmevex.app.ui.components.HisnIcons
import org.pelmevex.app.ui.screens.`ComposableSingletons$SyncScreenKt` as Slots

/**
 * Every composable lambda here captures a value or is one of the [Slots]: a capture-free one would clash with that
 * object's class name.
 */
@Composable
fun SyncScreen(viewModel: VaultViewModel, onBack: () -> Unit) {
    // Devices, pairing code and progress are all read from this one sync object.
    val sync = viewModel.sync
    // Syncs and imports outlive the screen.
    val scope = viewModel.viewModelScope
    // The code reading treats a non-null code as a running server: it picks the start or stop
    // label and decides what a tap on the server row does.
    val devices by sync.devices.collectAsState()
    val code by sync.code.collectAsState()
    // Each of these three values opens one dialog while it is true or non-null, and closing the
    // dialog resets it.
    var pairing by remember { mutableStateOf(false) }
    var forgetting by remember { mutableStateOf<SyncManager.Device?>(null) }
    var importUri by remember { mutableStateOf<Uri?>(null) }
    // The server runs only while this screen is shown, so no locked vault is served.
    DisposableEffect(sync) { onDispose { sync.stopServer() } }
    // The backup is written to a document the user creates. On success a short message is shown,
    // and on failure the exception's message goes to reportFailure.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) scope.launch {
            sync.export(uri).fold({ viewModel.message(R.string.msg_backup_exported) }, { viewModel.reportFailure(R.string.error_export_failed, it.message) })
        }
    }
    // The import itself starts only after confirmation. A cancelled picker stores null, so no
    // dialog opens.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { importUri = it }

    Scaffold(topBar = {
        TopAppBar(title = Slots.topBarTitle, navigationIcon = { IconButton(onBack, content = Slots.backIcon) })
    }) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp)) {
            SectionLabel(R.string.sync_section_devices)
            // The empty-state text is shown above the pair button when no device is paired.
            if (devices.isEmpty()) Text(stringResource(R.string.sync_no_devices_message))
            // A lastSync of 0 or less is treated as never synced and adds no second line.
            // Otherwise a relative time such as "5 minutes ago" is appended after a line break.
            devices.forEach { d ->
                val synced = if (d.lastSync > 0) "\n" + stringResource(R.string.sync_last_synced, DateUtils.getRelativeTimeSpanString(d.lastSync)) else ""
                // The trailing slot carries the sync-now and forget buttons of this device.
                SettingRow(HisnIcons.key, d.name, stringResource(R.string.sync_fingerprint, d.fingerprint) + synced) {
                    IconButton({
                        scope.launch {
                            // A successful sync is summarised through merged, with sync_no_changes
                            // as the message when nothing was added or updated.
                            sync.sync(d).fold({ viewModel.merged(it, R.string.sync_no_changes) }, { viewModel.reportFailure(R.string.error_sync_failed, it.message) })
                        }
                    }, content = Slots.syncNowIcon)
                    // Forget only opens the confirmation and removes nothing yet.
                    IconAction(HisnIcons.delete, R.string.action_forget) { forgetting = d }
                }
            }
            // Opens the pairing dialog.
            Button({ pairing = true }, content = Slots.pairButton)
            SectionLabel(R.string.sync_section_local)
            // A non-null progress string id replaces the hint. A tap stops a running server or
            // starts one, and when startServer returns false the sync_no_wifi message is shown.
            SettingRow(
                HisnIcons.sync, stringResource(if (code == null) R.string.sync_start_server else R.string.sync_stop_server),
                stringResource(sync.progress.collectAsState().value ?: R.string.sync_local_hint),
                onClick = { if (code != null) sync.stopServer() else if (!sync.startServer()) viewModel.message(R.string.sync_no_wifi) },
            )
            // The pairing code row shows only while the server runs, and its button copies the
            // code with the usual copied message.
            code?.let { c ->
                SettingRow(HisnIcons.qrCode, stringResource(R.string.sync_pairing_code, c), stringResource(R.string.sync_pair_message)) {
                    IconAction(HisnIcons.copy, R.string.action_copy) { viewModel.copy(c, R.string.clipboard_copied) }
                }
            }
            SectionLabel(R.string.settings_section_backup)
            // The file name is read from status at tap time and given the .kdbx extension.
            OutlinedButton({ exporter.launch("${viewModel.status.value.databaseName}.kdbx") }, content = Slots.exportButton)
            // The importer accepts any file type.
            OutlinedButton({ importer.launch(arrayOf("*/*")) }, content = Slots.importButton)
        }
    }

    // Confirming forgets the device, closes the dialog and then shows a message.
    forgetting?.let { d ->
        val message = stringResource(R.string.sync_forget_message)
        Confirm({ forgetting = null }, Slots.forgetTitle, Slots.continueButton, Slots.forgetCancelButton, {
            sync.forget(d)
            forgetting = null
            viewModel.message(R.string.msg_device_forgotten)
        }) { Text(message) }
    }
    // importUri is cleared before the launch, so the dialog closes at once while the import runs
    // on.
    importUri?.let { uri ->
        Confirm({ importUri = null }, Slots.importTitle, Slots.continueButton, Slots.importCancelButton, {
            importUri = null
            scope.launch {
                sync.import(uri).fold({ viewModel.merged(it, R.string.msg_backup_merged) }) {
                    // A VaultException comes from opening or merging the file, anything else from reading it.
                    viewModel.reportFailure(if (it is VaultException) R.string.error_import_merge_failed else R.string.error_import_failed, it.message)
                }
            }
        }, text = Slots.importMessage)
    }
    // input and error are remembered inside this block, so they start empty each time the dialog
    // opens.
    if (pairing) {
        val context = LocalContext.current
        var input by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<Int?>(null) }
        Confirm({ pairing = false }, Slots.pairTitle, Slots.pairConfirmButton, Slots.pairCancelButton, {
            // A blank code is refused without calling pair. A failed pair only sets an error and
            // leaves the dialog open for another try, and typing clears the error.
            if (input.isBlank()) error = R.string.error_pairing_code_empty
            else scope.launch {
                sync.pair(input).fold({ pairing = false; viewModel.message(R.string.msg_device_paired) }, { error = R.string.error_pairing_failed })
            }
        }, Slots.pairIcon) {
            Column {
                Text(stringResource(R.string.sync_pair_hint))
                InputField(input, { input = it; error = null }, R.string.label_pairing_code, error = error)
                TextButton({
                    // Paste takes the text of the first clip item. If any step yields null, input
                    // stays as it was.
                    context.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.let { input = it.toString() }
                }, content = Slots.pasteButton)
            }
        }
    }
}

/**
 * Dismissing the dialog and pressing cancel both run onDismiss. text comes last so callers can
 * pass it as a trailing lambda.
 */
@Composable
private fun Confirm(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    confirm: @Composable RowScope.() -> Unit,
    cancel: @Composable RowScope.() -> Unit,
    onConfirm: () -> Unit,
    icon: (@Composable () -> Unit)? = null,
    text: @Composable () -> Unit,
) = AlertDialog(
    onDismiss, { TextButton(onConfirm, content = confirm) },
    dismissButton = { TextButton(onDismiss, content = cancel) }, icon = icon, title = title, text = text,
)

/**
 * Only added and updated are counted. For example, 2 added and 1 updated give the summary with 2
 * and 1, while 0 and 0 give the none message.
 */
private fun VaultViewModel.merged(r: KdbxMerge.MergeResult, none: Int) =
    if (r.added + r.updated == 0) message(none) else message(R.string.sync_merge_summary, r.added, r.updated)
