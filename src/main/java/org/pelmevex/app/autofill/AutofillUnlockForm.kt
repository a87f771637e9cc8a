package org.pelmevex.app.autofill

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.pelmevex.app.R
import org.pelmevex.app.data.VaultError
import org.pelmevex.app.data.VaultException
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.ui.theme.HisnTheme

/** The frame of both autofill windows: title, whom it is for, an error line and [content]. */
@Composable
internal fun AutofillWindow(title: String, subtitle: String, message: String?, content: @Composable ColumnScope.() -> Unit) {
    // A sheet at the bottom: the translucent window keeps the asking app in sight above it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.background, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = HisnTheme.palette.muted)
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            content()
        }
    }
}

/** Master password (and biometric, when set up) for a locked vault, in either autofill window. */
@Composable
internal fun AutofillUnlockForm(
    busy: Boolean,
    hasBiometric: Boolean,
    onUnlock: (String) -> Unit,
    onBiometric: () -> Unit,
    onCancel: () -> Unit,
) {
    var password by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text(stringResource(R.string.unlock_password_label)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
    Button(onClick = { onUnlock(password) }, enabled = !busy && password.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(if (busy) R.string.unlock_opening else R.string.unlock_button))
    }
    if (hasBiometric) {
        OutlinedButton(onClick = onBiometric, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = outlinedButtonContent)
    }
    TextButton(onClick = onCancel) { Text(stringResource(R.string.action_cancel)) }
}

/** Unlocks with the master password alone; the text to show on failure, null on success. */
internal suspend fun unlockFailure(activity: Activity, repo: VaultRepository, password: String): String? =
    repo.unlock(password, null).exceptionOrNull()?.let {
        val wrong = (it as? VaultException)?.error == VaultError.InvalidCredentials
        activity.getString(if (wrong) R.string.error_wrong_password else R.string.error_unlock_failed)
    }

/** Without a vault there is nothing to unlock: say so, and close on either way out. */
@Composable
internal fun AutofillNoVaultDialog(onDismiss: () -> Unit, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_close)) } },
        text = { Text(stringResource(R.string.autofill_no_database_message)) },
    )
}
