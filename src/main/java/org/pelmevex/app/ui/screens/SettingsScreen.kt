/*
 * Lays out the settings page from three view-model flows: settings for the stored preferences,
 * status for whether biometric unlock is set up, and csvPreview for a parsed import awaiting
 * confirmation. Each row reports changes through setter objects built around the view model, while
 * the rows themselves hold no values. Two dialogs can appear over the scaffold. The CSV preview
 * appears whenever csvPreview holds a result after a file is picked and handed to loadCsv. The
 * biometric dialog is driven by a local tri-state, so flipping the switch only opens a
 * confirmation and the actual change happens in the view model after the user confirms.
 */
package org.pelmevex.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import org.pelmevex.app.R
import org.pelmevex.app.data.ThemeMode
import org.pelmevex.app.ui.VaultViewModel
import org.pelmevex.app.ui.components.HisnIcons

/**
 * Values are seconds, matching autoLockSeconds: 300 is the five-minute choice, 900 the
 * fifteen-minute one, and 0 and -1 are the immediately and never entries. A stored value outside
 * this list leaves the row without a body.
 */
private val AUTO_LOCK_CHOICES = listOf(
    0 to R.string.settings_autolock_immediately, 30 to R.string.settings_autolock_30s,
    60 to R.string.settings_autolock_1m, 300 to R.string.settings_autolock_5m,
    900 to R.string.settings_autolock_15m, -1 to R.string.settings_autolock_never,
)

/** 0 = never cleared. */
private val CLIPBOARD_CHOICES = listOf(
    10 to R.string.clipboard_10, 15 to R.string.clipboard_15, 30 to R.string.clipboard_30,
    60 to R.string.clipboard_60, 120 to R.string.clipboard_120, 0 to R.string.clipboard_never,
)

/**
 * Keys are ThemeMode values compared with ==, so settings.theme picks its label directly.
 */
private val THEME_CHOICES = listOf(
    ThemeMode.System to R.string.theme_system, ThemeMode.Light to R.string.theme_light, ThemeMode.Dark to R.string.theme_dark,
)

/** The static texts and icons; every other composable lambda in this file must capture something. */
private val slots = `ComposableSingletons$SettingsScreenKt`

/**
 * Security, appearance, search and CSV import; each change goes through the view model to Prefs.
 * The setters are built anew each time: equal over one view model, they don't make the rows recompose.
 */
@Composable
fun SettingsScreen(viewModel: VaultViewModel, onBack: () -> Unit, onOpenAutofill: () -> Unit) {
    // Read here for the enable path, which casts it to FragmentActivity, so this screen must be
    // hosted in one.
    val context = LocalContext.current
    // Each collectAsState recomposes the screen when its flow emits, so rows and dialogs follow
    // the view model without local copies.
    val settings by viewModel.settings.collectAsState()
    val status by viewModel.status.collectAsState()
    val preview by viewModel.csvPreview.collectAsState()
    // true while the enable dialog is up, false while the disable one is, null for none.
    var biometricDialog by remember { mutableStateOf<Boolean?>(null) }
    // OpenDocument yields null when the picker is backed out of, and only a real URI reaches
    // loadCsv.
    val pickCsv = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.loadCsv(uri)
    }

    // The dialogs are composed after the scaffold, outside its content, so they overlay the whole
    // page.
    Scaffold(
        topBar = {
            TopAppBar(title = slots.topBarTitle, navigationIcon = { IconButton(onBack, content = slots.backIcon) })
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 32.dp)) {
            // The order of the rows and sections here is the order on screen.
            SectionLabel(R.string.settings_section_security)
            // The auto-lock list gets the stored seconds and writes the picked value back through
            // its setter.
            ChoiceRow(HisnIcons.timer, R.string.settings_autolock, AUTO_LOCK_CHOICES, settings.autoLockSeconds, AutoLockSecondsSetter(viewModel))
            SwitchRow(
                HisnIcons.lock, stringResource(R.string.settings_lock_on_screen_off), stringResource(R.string.settings_lock_on_screen_off_hint),
                settings.lockOnScreenOff, LockOnScreenOffSetter(viewModel),
            )
            ChoiceRow(
                HisnIcons.copy, R.string.settings_clipboard_timeout, CLIPBOARD_CHOICES, settings.clipboardClearSeconds,
                ClipboardClearSecondsSetter(viewModel),
            )
            SwitchRow(
                HisnIcons.hide, stringResource(R.string.settings_hide_passwords), stringResource(R.string.settings_hide_passwords_hint),
                settings.hidePasswords, HidePasswordsSetter(viewModel),
            )
            SwitchRow(
                HisnIcons.shield, stringResource(R.string.settings_block_screenshots), stringResource(R.string.settings_block_screenshots_hint),
                settings.blockScreenshots, BlockScreenshotsSetter(viewModel),
            )
            // The switch shows whether a wrapped key exists; a dialog confirms each change.
            val biometricHint = if (status.hasBiometric) R.string.settings_biometric_on else R.string.settings_biometric_off
            // The lambda only records the requested state: true, meaning switch on, opens the
            // enable dialog and false opens the disable one. The switch keeps showing
            // status.hasBiometric until the view model reports otherwise.
            SwitchRow(HisnIcons.key, stringResource(R.string.settings_biometric_unlock), stringResource(biometricHint), status.hasBiometric) {
                biometricDialog = it
            }
            // This row has no trailing content and only navigates through onOpenAutofill.
            SettingRow(HisnIcons.globe, stringResource(R.string.settings_autofill), stringResource(R.string.settings_autofill_enable), onClick = onOpenAutofill)

            SectionLabel(R.string.settings_section_appearance)
            // The theme choice follows the same pattern as the other choice rows, through a setter
            // built on the view model.
            ChoiceRow(HisnIcons.palette, R.string.settings_theme, THEME_CHOICES, settings.theme, ThemeModeSetter(viewModel))

            SectionLabel(R.string.settings_section_search)
            // Whether search also covers the recycle bin is one more switch, stored like the
            // security switches.
            SwitchRow(
                HisnIcons.search, stringResource(R.string.settings_search_recycle_bin), stringResource(R.string.settings_search_recycle_bin_hint),
                settings.searchIncludesRecycleBin, SearchIncludesRecycleBinSetter(viewModel),
            )

            SectionLabel(R.string.settings_section_backup)
            SettingRow(
                HisnIcons.`import`, stringResource(R.string.settings_import_csv), stringResource(R.string.settings_import_csv_hint),
                onClick = { pickCsv.launch(arrayOf("text/*", "application/csv")) },
            )
        }
    }

    // The body joins up to three lines, and the skipped line appears only when skipped is above 0.
    // For example, 12 records with 10 passwords and 0 skipped give the summary line and the delete
    // hint.
    preview?.let { parsed ->
        val body = listOfNotNull(
            stringResource(R.string.csv_preview_body, parsed.records.size, parsed.withPassword),
            stringResource(R.string.csv_preview_skipped, parsed.skipped).takeIf { parsed.skipped > 0 },
            stringResource(R.string.csv_preview_delete_hint),
        ).joinToString("\n")
        // Kept in one val, so that dismissing the dialog and pressing Cancel run the same action.
        val dismissCsv = DismissCsvImportAction(viewModel)
        AlertDialog(
            onDismissRequest = dismissCsv,
            icon = slots.importIcon,
            title = slots.csvPreviewTitle,
            text = { Text(body) },
            confirmButton = { TextButton(ConfirmCsvImportAction(viewModel), content = slots.importButton) },
            dismissButton = { TextButton(dismissCsv, content = slots.csvCancelButton) },
        )
    }

    // Both branches share one AlertDialog, and only the icon, title, text and confirm label depend
    // on enabling; with takeIf the icon slot is null when disabling, so no icon shows.
    biometricDialog?.let { enabling ->
        val closeDialog = { biometricDialog = null }
        // Both strings are resolved on every composition of the dialog, whichever branch uses
        // them, and are captured by the lambdas that need them.
        val message = stringResource(R.string.biometric_enable_message)
        val turnOff = stringResource(R.string.action_turn_off)
        // Confirm closes the dialog before starting the change, so the dialog is already gone when
        // the view model acts.
        AlertDialog(
            onDismissRequest = closeDialog,
            icon = slots.keyIcon.takeIf { enabling },
            title = if (enabling) slots.biometricEnableTitle else slots.biometricDisableTitle,
            text = if (enabling) ({ Text(message) }) else slots.biometricDisableMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        closeDialog()
                        if (enabling) viewModel.enableBiometric(context as FragmentActivity) else viewModel.disableBiometric()
                    },
                    content = if (enabling) slots.biometricEnableButton else ({ Text(turnOff) }),
                )
            },
            dismissButton = { TextButton(closeDialog, content = if (enabling) slots.biometricEnableCancelButton else slots.biometricDisableCancelButton) },
        )
    }
}
