package org.pelmevex.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.autofill.AutofillManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import org.pelmevex.app.R
import org.pelmevex.app.autofill.BrowserAutofillSetup
import org.pelmevex.app.autofill.BrowserRegistry
import org.pelmevex.app.ui.VaultViewModel
import org.pelmevex.app.ui.components.HisnIcons
import org.pelmevex.app.ui.theme.HisnTheme

/** Package of the Tayf browser, whose row is shown apart from the installed Chromes. */
private const val TAYF_PACKAGE = "org.amanlabs.tayf"

private fun readAutofillStatus(context: Context): AutofillStatus {
  val manager = context.getSystemService(AutofillManager::class.java)
  return when {
    // A null manager is checked first, and support before the enabled check, so a device without
    // Autofill always reads as Unsupported, never Inactive.
    manager == null || !manager.isAutofillSupported -> AutofillStatus.Unsupported
    // hasEnabledAutofillServices() is true only when this app's own service is the selected one,
    // so Active means Hisn, not just any Autofill service.
    manager.hasEnabledAutofillServices() -> AutofillStatus.Active
    else -> AutofillStatus.Inactive
  }
}

/**
 * Whether Hisn is the bound Autofill service, re-read from the system on every resume and whenever [refreshKey] changes -
 * enabling Hisn is a trip out to system settings and back, so the status must be read again on return.
 */
@Composable
internal fun rememberAutofillStatus(refreshKey: Int = 0): AutofillStatus {
  val context = LocalContext.current
  // The first value is read during composition, so the first frame already shows the real status
  // rather than a placeholder.
  val status = remember { mutableStateOf(readAutofillStatus(context)) }
  LifecycleResumeEffect(refreshKey) {
    status.value = readAutofillStatus(context)
    // Nothing is held between resumes, so there is nothing to release.
    onPauseOrDispose {}
  }
  return status.value
}

/**
 * Settings -> Autofill. Three parts:
 *
 *  1. **Hisn's own Autofill service** - its status, with a button to turn it on or off.
 *  2. **Browsers** - Tayf, with the result of its pin check, and one row per installed Chrome telling whether it is ready
 *     for Hisn's service or still needs a step in its settings.
 *  3. **Keyboard** - the inline vault button.
 *
 * A privacy section closes the screen.
 */
@Composable
fun AutofillSettingsScreen(
  viewModel: VaultViewModel,
  onBack: () -> Unit,
) {
  val context = LocalContext.current
  val palette = HisnTheme.palette
  val settings by viewModel.settings.collectAsState()

  // Bumping this counter restarts both resume effects, so status and browsers are re-read at once
  // without waiting for a pause and resume.
  val refresh = remember { mutableIntStateOf(0) }
  val status = rememberAutofillStatus(refresh.intValue)

  // Browser state is read from the system on every resume, like the status above.
  val chromes = remember { mutableStateOf(emptyList<BrowserAutofillSetup.Browser>()) }
  // Absent until the first resume, so the Tayf row stays hidden rather than showing a wrong
  // verdict.
  val tayf = remember { mutableStateOf(TayfState.Absent) }
  LifecycleResumeEffect(refresh.intValue) {
    // Runs on every resume, ahead of the install and pin queries below.
    BrowserRegistry.attach(context)
    chromes.value = BrowserAutofillSetup.installedChromes(context)
    tayf.value = when {
      // The install check comes first, so an absent Tayf never reaches the pin check and its row
      // is hidden.
      !BrowserAutofillSetup.isInstalled(context, TAYF_PACKAGE) -> TayfState.Absent
      // The pin's verdict decides the row's icon and hint.
      BrowserRegistry.isPinnedBrowser(TAYF_PACKAGE) -> TayfState.Verified
      else -> TayfState.Unverified
    }
    onPauseOrDispose {}
  }

  // The launcher is registered during composition, as the contract requires. It cannot be created
  // inside the click handler.
  val autofillSettings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    // Returning from the system screen does not tell us what the user decided - re-read, not assume.
    refresh.intValue++
  }

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text(stringResource(R.string.settings_autofill)) },
        navigationIcon = { IconButton(onClick = onBack) { Icon(HisnIcons.back, contentDescription = stringResource(R.string.action_back)) } },
        colors =
          TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
            navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
            titleContentColor = MaterialTheme.colorScheme.onBackground,
          ),
      )
    },
    containerColor = MaterialTheme.colorScheme.background,
  ) { padding ->
    Column(
      modifier =
        Modifier
          .fillMaxSize()
          .padding(padding)
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 16.dp)
          .padding(bottom = 32.dp),
    ) {
      Spacer(Modifier.height(8.dp))
      // ---- Hisn's Autofill service ------------------------------------------------------------------
      Column(
        modifier =
          Modifier
            .fillMaxWidth()
            .background(palette.tintedFill, RoundedCornerShape(18.dp))
            .padding(18.dp),
      ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Inactive and Unsupported share the shield icon and primary tint. Only Active gets the
          // check mark.
          val icon = if (status == AutofillStatus.Active) HisnIcons.check else HisnIcons.shield
          val tint = if (status == AutofillStatus.Active) palette.strong else MaterialTheme.colorScheme.primary
          Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = tint)
          Spacer(Modifier.width(12.dp))
          Text(
            stringResource(
              when (status) {
                AutofillStatus.Active -> R.string.autofill_status_on
                AutofillStatus.Inactive -> R.string.autofill_status_off
                AutofillStatus.Unsupported -> R.string.settings_autofill_unsupported
              },
            ),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
          )
        }
        Spacer(Modifier.height(8.dp))
        Text(
          stringResource(
            when (status) {
              AutofillStatus.Active -> R.string.autofill_status_on_body
              AutofillStatus.Inactive -> R.string.autofill_status_off_body
              AutofillStatus.Unsupported -> R.string.autofill_status_unsupported_body
            },
          ),
          color = palette.muted,
          style = MaterialTheme.typography.bodySmall,
        )
        // Active offers a quiet disable link, and Inactive offers the full-width enable button.
        when (status) {
          AutofillStatus.Active -> {
            Spacer(Modifier.height(6.dp))
            // No activity result comes back from disabling, so disable() bumps the refresh counter
            // itself.
            TextButton(onClick = { disable(context, refresh) }) {
              Text(stringResource(R.string.autofill_disable_button), color = palette.muted)
            }
          }
          AutofillStatus.Inactive -> {
            Spacer(Modifier.height(14.dp))
            Button(
              onClick = { enable(viewModel, autofillSettings, context) },
              modifier = Modifier.fillMaxWidth().height(48.dp),
              shape = RoundedCornerShape(14.dp),
            ) {
              Text(stringResource(R.string.autofill_enable_button))
            }
          }
          // The system reported no autofill at all, so there is nothing to switch on.
          AutofillStatus.Unsupported -> Unit
        }
      }

      // ---- Save behavior ---------------------------------------------------------------------------
      // The global opt-out for save offers.
      AutofillSectionLabel(stringResource(R.string.autofill_section_save))
      SwitchRow(
        icon = HisnIcons.key,
        title = stringResource(R.string.autofill_offer_save),
        body = stringResource(R.string.autofill_offer_save_hint),
        checked = settings.offerSave,
        onChange = viewModel::setOfferSave,
      )

      // Fill-request linking has no user switch; the row only explains it.
      SettingRow(
        icon = HisnIcons.link,
        title = stringResource(R.string.autofill_linking_title),
        body = stringResource(R.string.autofill_linking_body),
      )

      // ---- Browsers ---------------------------------------------------------------------------------
      AutofillSectionLabel(stringResource(R.string.autofill_section_browsers))
      when (tayf.value) {
        TayfState.Verified ->
          SettingRow(
            icon = HisnIcons.globe,
            title = stringResource(R.string.autofill_tayf_title),
            body = stringResource(R.string.autofill_tayf_verified),
          ) {
            Icon(HisnIcons.check, contentDescription = null, modifier = Modifier.size(20.dp), tint = palette.strong)
          }
        TayfState.Unverified ->
          SettingRow(
            icon = HisnIcons.warning,
            title = stringResource(R.string.autofill_tayf_title),
            body = stringResource(R.string.autofill_tayf_unverified),
          )
        // Without Tayf installed there is no row and no hint about it.
        TayfState.Absent -> Unit
      }
      // One row per installed Chrome; tapping it opens that browser's settings.
      for (chrome in chromes.value) {
        // Every mode other than ThirdParty counts as needing a step and gets the warning icon.
        val rowIcon = if (chrome.mode == BrowserAutofillSetup.Mode.ThirdParty) HisnIcons.globe else HisnIcons.warning
        val rowBody =
          stringResource(
            if (chrome.mode == BrowserAutofillSetup.Mode.ThirdParty) {
              R.string.autofill_chrome_ready
            } else {
              R.string.autofill_chrome_needs_step
            },
          )
        SettingRow(
          icon = rowIcon,
          title = chrome.label,
          body = rowBody,
          onClick = {
            if (!BrowserAutofillSetup.openChromeSettings(context, chrome.packageName)) {
              // When the browser's settings cannot be opened, the same "needs a step" text is
              // shown as a failure report.
              viewModel.reportFailure(R.string.autofill_chrome_needs_step, null)
            }
          },
        ) {
          // The ready case wears the same check mark as Tayf's verified row.
          if (chrome.mode == BrowserAutofillSetup.Mode.ThirdParty) {
            Icon(HisnIcons.check, contentDescription = null, modifier = Modifier.size(20.dp), tint = palette.strong)
          }
        }
      }
      Text(
        text = stringResource(R.string.autofill_other_browsers),
        modifier = Modifier.padding(top = 4.dp),
        color = palette.muted,
        style = MaterialTheme.typography.bodySmall,
      )

      // ---- Keyboard: the inline button ---------------------------------------------------------
      AutofillSectionLabel(stringResource(R.string.autofill_section_keyboard))
      SettingRow(
        icon = HisnIcons.edit,
        title = stringResource(R.string.autofill_keyboard_title),
        body = stringResource(R.string.autofill_keyboard_body),
      )

      // ---- Privacy ------------------------------------------------------------------------------------
      AutofillSectionLabel(stringResource(R.string.autofill_section_privacy))
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PrivacyLine(HisnIcons.shield, stringResource(R.string.autofill_privacy_framework))
        PrivacyLine(HisnIcons.hide, stringResource(R.string.autofill_privacy_no_secrets))
        PrivacyLine(HisnIcons.lock, stringResource(R.string.autofill_privacy_locked))
        PrivacyLine(HisnIcons.link, stringResource(R.string.autofill_privacy_matching))
        PrivacyLine(HisnIcons.check, stringResource(R.string.autofill_privacy_confirm))
      }
    }
  }
}

/**
 * Opens the system screen where Hisn is picked as the Autofill service. If that screen cannot open,
 * falls back to the general settings page and tells the user where to find it by hand.
 */
private fun enable(
  viewModel: VaultViewModel,
  launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
  context: Context,
) {
  // launch() throws, for example ActivityNotFoundException, when no activity handles the intent.
  // runCatching turns that into the fallback below rather than a crash.
  val launched =
    runCatching {
      val intent =
        Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
          .setData(Uri.parse("package:" + context.packageName))
      launcher.launch(intent)
    }
  if (launched.isFailure) {
    // Open the general settings page and say where the switch lives.
    runCatching { context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    // Reported whether or not the general settings page opened, because the user still has to find
    // the switch by hand.
    viewModel.reportFailure(R.string.autofill_settings_manual_path, null)
  }
}

/** Clears Hisn as the Autofill service, then re-reads the status. */
private fun disable(
  context: Context,
  refresh: MutableIntState,
) {
  // disableAutofillServices() only acts when Hisn is the current service. Failures are swallowed,
  // and a null manager skips the call.
  runCatching { context.getSystemService(AutofillManager::class.java)?.disableAutofillServices() }
  // Bumped even when the call above failed, so the shown status is always re-read from the system,
  // never assumed.
  refresh.intValue++
}

@Composable
private fun AutofillSectionLabel(text: String) {
  Text(
    text = text,
    modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
    color = MaterialTheme.colorScheme.primary,
    style = MaterialTheme.typography.titleSmall,
  )
}

@Composable
private fun PrivacyLine(
  icon: ImageVector,
  text: String,
) {
  val palette = HisnTheme.palette
  Row(verticalAlignment = Alignment.Top) {
    Icon(
      icon,
      contentDescription = null,
      modifier = Modifier.padding(top = 2.dp).size(18.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.width(12.dp))
    // weight(1f) lets long text wrap beside the icon instead of pushing past the row's width.
    Text(text, modifier = Modifier.weight(1f), color = palette.muted, style = MaterialTheme.typography.bodySmall)
  }
}
