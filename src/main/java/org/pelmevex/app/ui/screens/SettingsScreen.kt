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
import androidx.compose.material3.MaterialTheme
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

private val THEME_CHOICES = listOf(
    ThemeMode.System to R.string.theme_system, ThemeMode.Light to R.string.theme_light, ThemeMode.Dark to R.string.theme_dark,
)

/** The static texts and icons; every other composable lambda in this file must capture something. */
private val slots = `ComposableSingletons$SettingsScreenKt`

/** Security, appearance, search and CSV import; each change goes through the view model to Prefs. */
@Composable
fun SettingsScreen(viewModel: VaultViewModel, onBack: () -> Unit, onOpenAutofill: () -> Unit) {
    val context = LocalContext.current
    val settings by viewModel.settings.collectAsState()
    val status by viewModel.status.collectAsState()
    val preview by viewModel.csvPreview.collectAsState()
    val setAutoLock = remember(viewModel) { AutoLockSecondsSetter(viewModel) }
    val setLockOnScreenOff = remember(viewModel) { LockOnScreenOffSetter(viewModel) }
    val setClipboard = remember(viewModel) { ClipboardClearSecondsSetter(viewModel) }
    val setHide = remember(viewModel) { HidePasswordsSetter(viewModel) }
    val setBlock = remember(viewModel) { BlockScreenshotsSetter(viewModel) }
    val setTheme = remember(viewModel) { ThemeModeSetter(viewModel) }
    val setSearchBin = remember(viewModel) { SearchIncludesRecycleBinSetter(viewModel) }
    val confirmCsv = remember(viewModel) { ConfirmCsvImportAction(viewModel) }
    val dismissCsv = remember(viewModel) { DismissCsvImportAction(viewModel) }
    // true while the enable dialog is up, false while the disable one is, null for none.
    var biometricDialog by remember { mutableStateOf<Boolean?>(null) }
    val pickCsv = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.loadCsv(uri)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = slots.`lambda$-916739236`,
                navigationIcon = { IconButton(onClick = onBack, content = slots.`lambda$2025924284`) },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 32.dp),
        ) {
            SectionLabel(stringResource(R.string.settings_section_security))
            ChoiceRow(HisnIcons.timer, stringResource(R.string.settings_autolock), AUTO_LOCK_CHOICES, settings.autoLockSeconds, setAutoLock)
            SwitchRow(
                HisnIcons.lock, stringResource(R.string.settings_lock_on_screen_off),
                stringResource(R.string.settings_lock_on_screen_off_hint), settings.lockOnScreenOff, setLockOnScreenOff,
            )
            ChoiceRow(HisnIcons.copy, stringResource(R.string.settings_clipboard_timeout), CLIPBOARD_CHOICES, settings.clipboardClearSeconds, setClipboard)
            SwitchRow(
                HisnIcons.hide, stringResource(R.string.settings_hide_passwords),
                stringResource(R.string.settings_hide_passwords_hint), settings.hidePasswords, setHide,
            )
            SwitchRow(
                HisnIcons.shield, stringResource(R.string.settings_block_screenshots),
                stringResource(R.string.settings_block_screenshots_hint), settings.blockScreenshots, setBlock,
            )
            // The switch shows whether a wrapped key exists; a dialog confirms each change.
            SwitchRow(
                HisnIcons.key, stringResource(R.string.settings_biometric_unlock),
                stringResource(if (status.hasBiometric) R.string.settings_biometric_on else R.string.settings_biometric_off),
                status.hasBiometric,
            ) { biometricDialog = it }
            SettingRow(HisnIcons.globe, stringResource(R.string.settings_autofill), stringResource(R.string.settings_autofill_enable), onClick = onOpenAutofill)

            SectionLabel(stringResource(R.string.settings_section_appearance))
            ChoiceRow(HisnIcons.palette, stringResource(R.string.settings_theme), THEME_CHOICES, settings.theme, setTheme)

            SectionLabel(stringResource(R.string.settings_section_search))
            SwitchRow(
                HisnIcons.search, stringResource(R.string.settings_search_recycle_bin),
                stringResource(R.string.settings_search_recycle_bin_hint), settings.searchIncludesRecycleBin, setSearchBin,
            )

            SectionLabel(stringResource(R.string.settings_section_backup))
            SettingRow(
                HisnIcons.`import`, stringResource(R.string.settings_import_csv), stringResource(R.string.settings_import_csv_hint),
                onClick = { pickCsv.launch(arrayOf("text/*", "application/csv")) },
            )
        }
    }

    preview?.let { p ->
        val body = listOfNotNull(
            stringResource(R.string.csv_preview_body, p.records.size, p.withPassword),
            stringResource(R.string.csv_preview_skipped, p.skipped).takeIf { p.skipped > 0 },
            stringResource(R.string.csv_preview_delete_hint),
        ).joinToString("\n")
        AlertDialog(
            onDismissRequest = dismissCsv,
            icon = slots.`lambda$1184089082`,
            title = slots.`lambda$-967394053`,
            text = { Text(body) },
            confirmButton = { TextButton(onClick = confirmCsv, content = slots.`lambda$-652082828`) },
            dismissButton = { TextButton(onClick = dismissCsv, content = slots.`lambda$-660081802`) },
        )
    }

    val closeDialog = { biometricDialog = null }
    when (biometricDialog) {
        true -> {
            val message = stringResource(R.string.biometric_enable_message)
            AlertDialog(
                onDismissRequest = closeDialog,
                icon = slots.`lambda$-323110814`,
                title = slots.`lambda$-964196957`,
                text = { Text(message) },
                confirmButton = {
                    TextButton(
                        onClick = { closeDialog(); viewModel.enableBiometric(context as FragmentActivity) },
                        content = slots.`lambda$476961884`,
                    )
                },
                dismissButton = { TextButton(onClick = closeDialog, content = slots.`lambda$-805210402`) },
            )
        }
        false -> {
            val turnOff = stringResource(R.string.action_turn_off)
            AlertDialog(
                onDismissRequest = closeDialog,
                title = slots.`lambda$-176938270`,
                text = slots.`lambda$-2119116735`,
                confirmButton = { TextButton(onClick = { closeDialog(); viewModel.disableBiometric() }) { Text(turnOff) } },
                dismissButton = { TextButton(onClick = closeDialog, content = slots.`lambda$-1491282809`) },
            )
        }
        null -> Unit
    }
}
