package org.pelmevex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.pelmevex.app.R
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.ui.VaultViewModel
import org.pelmevex.app.ui.components.HisnIcons

/** A new entry ([uuid] null) or an edit of one; saving writes the vault. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EntryEditScreen(viewModel: VaultViewModel, uuid: UUID?, onSaved: () -> Unit, onCancelled: () -> Unit) {
    val original = remember(uuid) { uuid?.let(viewModel::entry) }
    if (uuid != null && original == null) {
        LaunchedEffect(Unit) { onCancelled() }
        return
    }
    var title by rememberSaveable { mutableStateOf(original?.title.orEmpty()) }
    var username by rememberSaveable { mutableStateOf(original?.username.orEmpty()) }
    var password by rememberSaveable { mutableStateOf(original?.password.orEmpty()) }
    var url by rememberSaveable { mutableStateOf(original?.url.orEmpty()) }
    var notes by rememberSaveable { mutableStateOf(original?.notes.orEmpty()) }
    var otp by rememberSaveable { mutableStateOf(original?.get("otp").orEmpty()) }
    var titleMissing by rememberSaveable { mutableStateOf(false) }

    fun save() {
        titleMissing = title.isBlank()
        val meta = viewModel.repo.meta()
        // busy: a second tap must not add the same new entry twice.
        if (titleMissing || meta == null || viewModel.busy.value) return
        val entry = original?.copy() ?: Entry()
        entry.set("Title", title.trim(), meta.protectTitle)
        entry.set("UserName", username, meta.protectUserName)
        entry.set("Password", password, meta.protectPassword)
        entry.set("URL", url.trim(), meta.protectUrl)
        entry.set("Notes", notes, meta.protectNotes)
        if (otp.isBlank()) entry.fields.remove("otp") else entry.set("otp", otp.trim(), true)
        viewModel.saveEntry(entry, original == null, onSaved)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (original == null) R.string.edit_title_new else R.string.edit_title_existing)) },
                navigationIcon = { IconAction(HisnIcons.close, R.string.action_cancel, onCancelled) },
                actions = { IconAction(HisnIcons.check, R.string.action_save, ::save) },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            InputField(
                title, { title = it; titleMissing = false }, R.string.label_title,
                error = if (titleMissing) R.string.entry_title_required else null,
            )
            InputField(username, { username = it }, R.string.label_username)
            InputField(password, { password = it }, R.string.label_password, secret = true)
            InputField(url, { url = it }, R.string.label_url)
            InputField(notes, { notes = it }, R.string.label_notes, singleLine = false)
            InputField(otp, { otp = it }, R.string.label_totp_secret, secret = true)
        }
    }
}
