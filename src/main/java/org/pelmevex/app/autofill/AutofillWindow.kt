/*
 * Holds the frame and the base activity shared by both autofill windows. The base onCreate reads
 * the target from the intent and cancels at once when there is none. It then sets Compose content
 * under the chosen theme with the screenshot effect, waits for AutofillVault.settle, and calls
 * showVault if the vault is already unlocked. unlock and the subclasses' biometric paths report
 * through showProgress and call showVault on success. Each subclass decides open, which swaps the
 * unlock form for its own content.
 */
package org.pelmevex.app.autofill

import android.app.Activity
import android.os.Bundle
import androidx.activity.compose.setContent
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.pelmevex.app.R
import org.pelmevex.app.data.HisnSettings
import org.pelmevex.app.data.Prefs
import org.pelmevex.app.data.VaultError
import org.pelmevex.app.data.VaultException
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.data.VaultState
import org.pelmevex.app.data.VaultStatus
import org.pelmevex.app.ui.Biometrics
import org.pelmevex.app.ui.theme.HisnTheme

/**
 * The frame of both autofill windows: title, whom it is for, an error line, then [content] once
 * [open]; before, the unlock form, or without a vault a dialog that closes the window.
 */
@Composable
internal fun AutofillWindow(
    title: String,
    subtitle: String,
    message: String?,
    busy: Boolean,
    status: VaultStatus,
    open: Boolean,
    onDismiss: () -> Unit,
    onClose: () -> Unit,
    onUnlock: (String) -> Unit,
    onBiometric: () -> Unit,
    onCancel: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A sheet at the bottom: the translucent window keeps the asking app in sight above it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // Only the top corners are rounded, so the sheet meets the bottom edge of the screen.
        Column(
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.background, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = HisnTheme.palette.muted)
            // A null message draws nothing, so showProgress(false, null) clears the line.
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when {
                // open comes from the caller, so an unlocked vault still shows the unlock form
                // until the caller's content is ready.
                open -> content()
                // With no database the dialog replaces the unlock form. A dismiss request and the
                // Close button run separate callbacks.
                status.state == VaultState.NoDatabase -> AlertDialog(
                    onDismissRequest = onDismiss,
                    confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_close)) } },
                    text = { Text(stringResource(R.string.autofill_no_database_message)) },
                )
                else -> {
                    // rememberSaveable keeps the typed text across recreation. Because it lives
                    // only in this branch, it is dropped once content opens.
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
                    // Needs a non-empty password and no unlock already running, and the label
                    // shows progress while busy.
                    Button(onClick = { onUnlock(password) }, enabled = !busy && password.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(if (busy) R.string.unlock_opening else R.string.unlock_button))
                    }
                    // Shown only when the status reports biometric unlock as available.
                    if (status.hasBiometric) {
                        OutlinedButton(onClick = onBiometric, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = biometricButtonContent)
                    }
                    TextButton(onClick = onCancel) { Text(stringResource(R.string.action_cancel)) }
                }
            }
        }
    }
}

/** What the picker and the save window share: vault, target, theme, unlock and cancel. */
abstract class AutofillWindowActivity : FragmentActivity() {
    /**
     * Built on first use and shared by the base class and the subclasses.
     */
    val repo: VaultRepository by lazy { AutofillVault.repository(this) }
    /**
     * Assigned in onCreate. When the intent yields no target, onCreate cancels and returns before
     * any content that reads it is set.
     */
    protected lateinit var target: AutofillTarget

    /** Sets FLAG_SECURE; rerun when the block-screenshots setting changes. */
    protected abstract fun screenshotEffect(settings: State<HisnSettings>): suspend CoroutineScope.() -> Unit

    @Composable
    protected abstract fun Content()

    /** Shows busy and the failure text (null clears it). */
    protected abstract fun showProgress(busy: Boolean, message: String?)

    /** Shows what the open vault offers. */
    protected abstract fun showVault()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips setContent and the vault check, so nothing reads the unassigned
        // target.
        target = AutofillFlow.targetOf(intent) ?: return cancel()
        setContent {
            // Until Prefs emits, the settings are the HisnSettings() defaults, so the first frame
            // may use the default theme and screenshot setting.
            val settings = remember { Prefs.settings(this) }.collectAsState(HisnSettings())
            // Keyed on the block flag, so the effect restarts each time that setting flips.
            LaunchedEffect(settings.value.blockScreenshots, block = screenshotEffect(settings))
            HisnTheme(settings.value.theme) { Content() }
        }
        lifecycleScope.launch {
            // The status is checked only after settle returns. While the vault stays locked, the
            // unlock form remains and a later unlock calls showVault.
            AutofillVault.settle(this@AutofillWindowActivity)
            if (repo.status.value.state == VaultState.Unlocked) showVault()
        }
    }

    /**
     * RESULT_CANCELED tells the caller that the window ended without a result.
     */
    fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun unlock(password: String) {
        lifecycleScope.launch {
            showProgress(true, null)
            val failure = repo.unlock(password, null).exceptionOrNull()
            // Only InvalidCredentials counts as a wrong password. Any other failure, including one
            // that is not a VaultException, gets the general unlock-failed text.
            val wrong = (failure as? VaultException)?.error == VaultError.InvalidCredentials
            val message = if (wrong) R.string.error_wrong_password else R.string.error_unlock_failed
            // Clears busy and either clears the message on success or shows the chosen text,
            // before showVault runs.
            showProgress(false, failure?.let { getString(message) })
            if (failure == null) showVault()
        }
    }

    /** A failed or cancelled prompt shows its message. */
    protected fun promptBiometric(onKey: (ByteArray) -> Unit) =
        Biometrics.unlock(this, repo, onKey) { showProgress(false, getString(it)) }
}
