package org.pelmevex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.pelmevex.app.R
import org.pelmevex.app.ui.VaultViewModel

/** A new vault: name, master password and its confirmation. */
@Composable
fun CreateVaultScreen(viewModel: VaultViewModel, onDone: () -> Unit, onCancel: () -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var check by rememberSaveable { mutableStateOf<Int?>(null) }
    // The view model's error may be left from an unlock attempt; it counts only after creating here.
    var created by rememberSaveable { mutableStateOf(false) }
    val failure by viewModel.unlockError.collectAsState()
    val busy by viewModel.busy.collectAsState()
    FormPage(stringResource(R.string.create_title)) {
        Text(stringResource(R.string.create_intro))
        InputField(name, { name = it }, R.string.create_name_label)
        InputField(password, { password = it }, R.string.label_master_password, secret = true)
        InputField(confirm, { confirm = it }, R.string.create_confirm_label, secret = true)
        (check ?: failure?.takeIf { created })?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        LabelButton(
            if (busy) R.string.create_busy else R.string.create_button,
            {
                check = when {
                    name.isBlank() -> R.string.create_name_empty
                    password.isEmpty() -> R.string.create_password_empty
                    password != confirm -> R.string.create_mismatch
                    else -> null
                }
                created = check == null
                if (created) viewModel.create(name.trim(), password, onDone)
            },
            Modifier.fillMaxWidth(), filled = true, enabled = !busy,
        )
        LabelButton(R.string.action_cancel, onCancel, Modifier.fillMaxWidth())
    }
}
