/*
 * Decides between two modes from status.state. With no vault it offers create and open. With a
 * vault it collects a master password and an optional key file, then unlocks through the view
 * model or with biometrics when status.hasBiometric is set. Picking another file over an existing
 * vault first goes through a replace confirmation held in replacing. Errors arrive from
 * unlockError as string ids, and busy disables the unlock button while work runs.
 */
package org.pelmevex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.fragment.app.FragmentActivity
import org.pelmevex.app.R
import org.pelmevex.app.data.VaultState
import org.pelmevex.app.ui.VaultViewModel
import org.pelmevex.app.ui.components.HisnIcons

/** Create or open a vault when there is none; otherwise the master password, key file and biometrics. */
@Composable
fun UnlockScreen(viewModel: VaultViewModel, onCreateVault: () -> Unit) {
    // status, unlockError and busy recompose the screen whenever the view model changes them.
    val status by viewModel.status.collectAsState()
    val error by viewModel.unlockError.collectAsState()
    val busy by viewModel.busy.collectAsState()
    // Kept for biometric unlock, and the cast means the host must be a FragmentActivity.
    val activity = LocalContext.current as FragmentActivity
    // rememberSaveable keeps the typed password and chosen key file when the activity is
    // recreated.
    var password by rememberSaveable { mutableStateOf("") }
    var keyFile by rememberSaveable { mutableStateOf<Uri?>(null) }
    var replacing by rememberSaveable { mutableStateOf<Uri?>(null) }
    // A cancelled pick leaves the previous key file in place.
    val keyPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { if (it != null) keyFile = it }
    // noDatabase also decides what the database picker does with the chosen file.
    val noDatabase = status.state == VaultState.NoDatabase
    // With no vault yet there is nothing to replace, so the chosen file is taken at once.
    val databasePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (noDatabase) uri?.let(viewModel::openDatabase) else replacing = uri
    }
    // The title is the database name, or the unnamed string when the name is null or empty.
    FormPage(
        if (noDatabase) stringResource(R.string.unlock_no_database_title)
        else status.databaseName.orEmpty().ifEmpty { stringResource(R.string.unlock_unnamed_database) },
    ) {
        if (noDatabase) {
            Text(stringResource(R.string.unlock_no_database_message_gate), textAlign = TextAlign.Center)
            LabelButton(R.string.action_create_vault, onCreateVault, filled = true)
        } else {
            // The password field is a secret field, so it is masked.
            InputField(password, { password = it }, R.string.unlock_password_label, secret = true)
            OutlinedButton(
                onClick = { keyPicker.launch(arrayOf("*/*")) },
                modifier = Modifier.fillMaxWidth(),
                content = `ComposableSingletons$UnlockScreenKt`.keyFileButton,
            )
            // The key file shows by its last path segment, empty if there is none, with a button
            // that clears it.
            keyFile?.let { uri ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(uri.lastPathSegment.orEmpty(), Modifier.weight(1f))
                    IconAction(HisnIcons.close, R.string.unlock_keyfile_clear) { keyFile = null }
                }
            }
            // The password is passed as typed, even if empty, with keyFile null when none is
            // picked, and the button is disabled while busy.
            LabelButton(R.string.unlock_button, { viewModel.unlock(password, keyFile) }, filled = true, enabled = !busy)
            // The biometric button appears only when status says biometric unlock is set up.
            if (status.hasBiometric) OutlinedButton(
                onClick = { viewModel.unlockWithBiometric(activity) },
                modifier = Modifier.fillMaxWidth(),
                content = `ComposableSingletons$UnlockScreenKt`.biometricButton,
            )
        }
        // The same picker serves both modes, and only its label differs.
        LabelButton(
            if (noDatabase) R.string.action_open_database else R.string.action_open_other_database,
            { databasePicker.launch(arrayOf("*/*")) },
        )
        // The error shows below the buttons until the view model clears it.
        error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
    }
    // Continue clears replacing before openDatabase. Cancel and dismiss only clear it, keeping the
    // current vault.
    replacing?.let { uri ->
        AlertDialog(
            onDismissRequest = { replacing = null },
            confirmButton = {
                TextButton({ replacing = null; viewModel.openDatabase(uri) }, content = `ComposableSingletons$UnlockScreenKt`.continueButton)
            },
            dismissButton = { TextButton({ replacing = null }, content = `ComposableSingletons$UnlockScreenKt`.cancelButton) },
            title = `ComposableSingletons$UnlockScreenKt`.replaceTitle,
            text = `ComposableSingletons$UnlockScreenKt`.replaceMessage,
        )
    }
}
