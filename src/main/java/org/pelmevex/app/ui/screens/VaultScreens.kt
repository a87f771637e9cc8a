/*
 * Holds the screens around an open vault: creating one, listing and searching entries, showing one
 * entry, and editing or adding one, plus small form helpers shared with the unlock and welcome
 * screens. Every screen reads state from the view model's flows and writes through its methods,
 * such as create, saveEntry, deleteEntry and copy. Detail and edit look the entry up by UUID each
 * time and draw nothing when it is missing. Edit copies the entry into saveable strings and
 * rebuilds it on save with the protection flags from the vault's meta. FieldRow and InputField are
 * the repeated pieces on both sides.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package org.pelmevex.app.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.delay
import org.pelmevex.app.R
import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.kdbx.Totp
import org.pelmevex.app.ui.VaultViewModel
import org.pelmevex.app.ui.components.HisnIcons

/** A new vault: name, master password and its confirmation. */
@Composable
fun CreateVaultScreen(viewModel: VaultViewModel, onDone: () -> Unit, onCancel: () -> Unit) {
    // All create-form state is saveable, so typed values and the shown error survive activity
    // recreation.
    var name by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // This is the string id of the local validation error, or null when the last check passed.
    var check by rememberSaveable { mutableStateOf<Int?>(null) }
    // The view model's error may be left from an unlock attempt; it counts only after creating here.
    var created by rememberSaveable { mutableStateOf(false) }
    // failure is the view model's unlockError, shown here only after created is set.
    val failure by viewModel.unlockError.collectAsState()
    val busy by viewModel.busy.collectAsState()
    // The create form uses the same FormPage as the unlock screen.
    FormPage(stringResource(R.string.create_title)) {
        Text(stringResource(R.string.create_intro))
        InputField(name, { name = it }, R.string.create_name_label)
        InputField(password, { password = it }, R.string.label_master_password, secret = true)
        InputField(confirm, { confirm = it }, R.string.create_confirm_label, secret = true)
        (check ?: failure?.takeIf { created })?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        // Disabled while the view model is busy, so a second tap cannot start a second create.
        LabelButton(
            R.string.create_button,
            {
                // The first failing rule wins; for example, a blank name with an empty password
                // shows only the name error. A password of spaces passes, since only isEmpty is
                // checked.
                check = when {
                    name.isBlank() -> R.string.create_name_empty
                    password.isEmpty() -> R.string.create_password_empty
                    password != confirm -> R.string.create_mismatch
                    else -> null
                }
                // After a failed check, check is non-null and hides any failure. After a passing
                // one, check is null and created is true, so a failure from create shows in its
                // place.
                created = check == null
                // Only the name is trimmed, and the password is passed exactly as typed.
                if (created) viewModel.create(name.trim(), password, onDone)
            },
            filled = true, enabled = !busy,
        )
        // Cancel leaves without validating or saving.
        LabelButton(R.string.action_cancel, onCancel)
    }
}

/** The vault's entries with a search field; empty and no-result states. */
@Composable
fun EntryListScreen(viewModel: VaultViewModel, onOpenEntry: (UUID) -> Unit, onNewEntry: () -> Unit, onOpenSettings: () -> Unit, onSync: () -> Unit) {
    // entries is the list as the view model filters it, and the query typed in the top bar goes
    // back through setQuery.
    val entries by viewModel.entries.collectAsState()
    val query by viewModel.query.collectAsState()
    // Settings (CSV import) and sync change the vault without telling the list.
    LaunchedEffect(Unit) { viewModel.refreshEntries() }
    // The search field is the bar's title, so it sits where a title would. Sync, settings and lock
    // are icon actions.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    TextField(
                        query, viewModel::setQuery,
                        singleLine = true,
                        placeholder = { Text(stringResource(R.string.search_placeholder)) },
                        leadingIcon = { Icon(HisnIcons.search, null) },
                    )
                },
                actions = {
                    IconAction(HisnIcons.sync, R.string.action_sync, onSync)
                    IconAction(HisnIcons.settings, R.string.action_settings, onOpenSettings)
                    IconAction(HisnIcons.lock, R.string.action_lock, viewModel::lock)
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onNewEntry) { Icon(HisnIcons.add, stringResource(R.string.action_new_entry)) }
        },
    ) { padding ->
        if (entries.isEmpty()) Box(Modifier.padding(padding).fillMaxSize(), Alignment.Center) {
            // With a blank query an empty list means an empty vault, otherwise no matches.
            Text(stringResource(if (query.isBlank()) R.string.list_empty_title else R.string.search_no_results_title))
        } else LazyColumn(Modifier.padding(padding)) {
            // Keying on uuid keeps each row's identity when filtering or a refresh reorders the
            // list.
            items(entries, key = { it.uuid }) { entry ->
                ListItem(
                    headlineContent = { Text(entry.title.ifEmpty { stringResource(R.string.entry_untitled) }) },
                    supportingContent = { Text(entry.username.ifEmpty { stringResource(R.string.entry_no_username) }) },
                    leadingContent = { Icon(HisnIcons.key, null) },
                    modifier = Modifier.clickable { onOpenEntry(entry.uuid) },
                )
                // A divider follows every row, including the last.
                HorizontalDivider()
            }
        }
    }
}

/** One entry's fields with copy buttons, its live TOTP code, edit and delete. */
@Composable
fun EntryDetailScreen(viewModel: VaultViewModel, uuid: UUID, onBack: () -> Unit, onEdit: (UUID) -> Unit) {
    // Read so that every change of the vault composes the entry again.
    viewModel.entries.collectAsState().value
    // settings is read for hidePasswords only.
    val settings by viewModel.settings.collectAsState()
    // Null only once locked; HisnApp then goes to unlock itself.
    val entry = viewModel.entry(uuid) ?: return
    // Reveal is saveable and is never reset on this screen, so a revealed password stays shown
    // until the screen is left.
    var revealed by rememberSaveable { mutableStateOf(false) }
    // The delete dialog is plain remember state.
    var deleting by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(entry.title.ifEmpty { stringResource(R.string.entry_untitled) }) },
                navigationIcon = { IconAction(HisnIcons.back, R.string.action_back, onBack) },
                actions = {
                    IconAction(HisnIcons.edit, R.string.action_edit) { onEdit(uuid) }
                    IconAction(HisnIcons.delete, R.string.action_delete) { deleting = true }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            // Each FieldRow hides itself when its value is empty, so blank fields take no space.
            FieldRow(viewModel, R.string.label_username, entry.username, R.string.action_copy_username, R.string.msg_username_copied)
            // The password is masked only when hidePasswords is on and it has not been revealed.
            FieldRow(
                viewModel, R.string.label_password, entry.password, R.string.action_copy_password, R.string.msg_password_copied,
                masked = settings.hidePasswords && !revealed,
                onReveal = { revealed = true },
            )
            // The URL row copies the URL with its own copied message.
            FieldRow(viewModel, R.string.label_url, entry.url, R.string.action_copy_url, R.string.msg_url_copied)
            // Notes are shown and copied like the other fields.
            FieldRow(viewModel, R.string.label_notes, entry.notes, R.string.action_copy_notes, R.string.msg_notes_copied)
            // Only entries for which Totp.hasTotp returns true get a code row.
            if (Totp.hasTotp(entry)) TotpRow(viewModel, entry)
        }
    }
    // The message depends on deletesForGood: one text for permanent deletion, another for the
    // ordinary one.
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        title = { Text(stringResource(R.string.entry_delete_title)) },
        text = { Text(stringResource(if (viewModel.deletesForGood(uuid)) R.string.entry_delete_permanent_message else R.string.entry_delete_message)) },
        // Back at once: the entry stays readable in the recycle bin while the delete is written.
        confirmButton = {
            LabelButton(R.string.action_delete, {
                // The dialog is closed first, then the delete is requested, then the screen
                // returns.
                deleting = false
                viewModel.deleteEntry(uuid)
                onBack()
            })
        },
        dismissButton = { LabelButton(R.string.action_cancel, { deleting = false }) },
    )
}

/** The code of the moment, read again every second, with the seconds it has left. */
@Composable
private fun TotpRow(viewModel: VaultViewModel, entry: Entry) {
    // produceState starts from the current time and sets a new one every 1000 ms. Its coroutine is
    // cancelled when TotpRow leaves composition, which ends the loop.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(1000)
            value = System.currentTimeMillis()
        }
    }
    // An unreadable secret shows no row.
    val code = Totp.codeFor(entry, now) ?: return
    // The note shows the seconds left, such as 17, and copying takes the code shown at that
    // moment.
    FieldRow(
        viewModel, R.string.label_totp, code.value, R.string.action_copy_totp, R.string.msg_totp_copied,
        note = stringResource(R.string.totp_refreshes_in, code.secondsRemaining.toString()),
    )
}

/** A labelled value with its copy button; an empty value shows no row, a [masked] one a reveal button. */
@Composable
private fun FieldRow(
    viewModel: VaultViewModel,
    @StringRes label: Int,
    value: String,
    @StringRes copyLabel: Int,
    @StringRes copied: Int,
    note: String? = null,
    masked: Boolean = false,
    onReveal: () -> Unit = {},
) {
    // An empty value returns before anything is composed.
    if (value.isEmpty()) return
    // A masked value always shows eight dots, whatever its length, while copy still copies the
    // real value.
    ListItem(
        overlineContent = { Text(stringResource(label)) },
        headlineContent = { Text(if (masked) "••••••••" else value) },
        supportingContent = note?.let { { Text(it) } },
        trailingContent = {
            Row {
                // The reveal button exists only while masked and only calls onReveal, since the
                // screen holds the flag.
                if (masked) IconAction(HisnIcons.show, R.string.action_reveal_password, onReveal)
                // Copy passes the copied string id so the view model can show the matching
                // message.
                IconAction(HisnIcons.copy, copyLabel) { viewModel.copy(value, copied) }
            }
        },
    )
}

/** A new entry ([uuid] null) or an edit of one; saving writes the vault. */
@Composable
fun EntryEditScreen(viewModel: VaultViewModel, uuid: UUID?, onSaved: () -> Unit, onCancelled: () -> Unit) {
    // The original is looked up once per uuid, and a null uuid means a new entry.
    val original = remember(uuid) { uuid?.let(viewModel::entry) }
    // Locked (a restored process); HisnApp goes to unlock itself.
    if (uuid != null && original == null) return
    // Fields start from the original or empty and are saveable, so edits survive recreation.
    var title by rememberSaveable { mutableStateOf(original?.title.orEmpty()) }
    var username by rememberSaveable { mutableStateOf(original?.username.orEmpty()) }
    var password by rememberSaveable { mutableStateOf(original?.password.orEmpty()) }
    var url by rememberSaveable { mutableStateOf(original?.url.orEmpty()) }
    var notes by rememberSaveable { mutableStateOf(original?.notes.orEmpty()) }
    // The otp value is read from the raw field map by name, since it has no property of its own.
    var otp by rememberSaveable { mutableStateOf(original?.get("otp").orEmpty()) }
    // triedSave holds back the title error until the first save attempt.
    var triedSave by rememberSaveable { mutableStateOf(false) }
    // Typing touches the keyboard, not this window: each change counts as activity for the idle lock.
    LaunchedEffect(title, username, password, url, notes, otp) { viewModel.noteActivity() }

    // Uses the current field values, so each call from the save action sees what was typed last.
    fun save() {
        // Set before the checks, so even a refused save reveals the title error.
        triedSave = true
        // A null meta makes save return without writing anything.
        val meta = viewModel.repo.meta()
        // busy: a second tap must not add the same new entry twice.
        if (title.isBlank() || meta == null || viewModel.busy.value) return
        // Edits go onto a copy() of the original, or a new Entry. Title and URL are trimmed, while
        // username, password and notes are stored as typed. Each field takes its protection flag
        // from meta.
        val entry = (original?.copy() ?: Entry()).apply {
            set("Title", title.trim(), meta.protectTitle)
            set("UserName", username, meta.protectUserName)
            set("Password", password, meta.protectPassword)
            set("URL", url.trim(), meta.protectUrl)
            set("Notes", notes, meta.protectNotes)
            // A blank otp removes the field. Otherwise it is trimmed and always stored as
            // protected.
            if (otp.isBlank()) fields.remove("otp") else set("otp", otp.trim(), true)
        }
        // The second argument is true only for a new entry.
        viewModel.saveEntry(entry, original == null, onSaved)
    }

    // Save is an icon in the top bar, and cancel calls onCancelled without saving.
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
            // The error appears only after a save attempt, while the title is blank, and
            // disappears as soon as one is typed.
            val titleError = if (triedSave && title.isBlank()) R.string.entry_title_required else null
            InputField(title, { title = it }, R.string.label_title, error = titleError)
            InputField(username, { username = it }, R.string.label_username)
            InputField(password, { password = it }, R.string.label_password, secret = true)
            InputField(url, { url = it }, R.string.label_url)
            InputField(notes, { notes = it }, R.string.label_notes, singleLine = false)
            // The TOTP secret is a secret field, masked like the password.
            InputField(otp, { otp = it }, R.string.label_totp_secret, secret = true)
        }
    }
}

// Shared by the vault screens. They live here, not in UnlockScreen.kt/WelcomeScreen.kt, because a
// composable lambda there that captures nothing clashes with the given ComposableSingletons objects.

/** The page of the welcome, unlock and create screens: the shield, [title], then [content]. */
@Composable
internal fun FormPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Surface fills the screen so the page has the theme's background.
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The shield is 56dp, tinted in the primary colour, above the title.
            Icon(HisnIcons.shield, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.headlineSmall)
            content()
        }
    }
}

/** A button labelled with one string: filled and full width, or a text button. */
@Composable
internal fun LabelButton(@StringRes text: Int, onClick: () -> Unit, filled: Boolean = false, enabled: Boolean = true) {
    // A single content lambda serves both button kinds.
    val content: @Composable RowScope.() -> Unit = { Text(stringResource(text)) }
    // Only the filled button is full width.
    if (filled) Button(onClick, Modifier.fillMaxWidth(), enabled, content = content)
    else TextButton(onClick, enabled = enabled, content = content)
}

/**
 * The string id becomes the content description, so every icon action is announced by its label.
 */
@Composable
internal fun IconAction(icon: ImageVector, @StringRes description: Int, onClick: () -> Unit) {
    IconButton(onClick) { Icon(icon, stringResource(description)) }
}

/** A full-width text field; a [secret] one is masked and kept out of the keyboard's suggestions. */
@Composable
internal fun InputField(
    value: String,
    onChange: (String) -> Unit,
    @StringRes label: Int,
    secret: Boolean = false,
    singleLine: Boolean = true,
    @StringRes error: Int? = null,
) {
    // An error both marks the field and shows its text below it. A secret field uses the password
    // transformation and password keyboard type.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        singleLine = singleLine,
        label = { Text(stringResource(label)) },
        isError = error != null,
        supportingText = error?.let { { Text(stringResource(it)) } },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text),
    )
}
