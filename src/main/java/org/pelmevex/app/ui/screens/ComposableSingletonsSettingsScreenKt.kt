/*
 * Holds Compose content lambdas as fields of one object, so each lambda is created once and reused
 * whenever the settings screen recomposes. They fill the slots of the settings top bar, the CSV
 * import preview dialog, and the biometric enable and disable dialogs. Each one reads its text
 * from string resources while it composes.
 */
package org.pelmevex.app.ui.screens

import org.pelmevex.app.R
import org.pelmevex.app.ui.components.HisnIcons

// Composable lambda singletons for SettingsScreen's top bar and dialogs.
internal object `ComposableSingletons$SettingsScreenKt` {
    // TopAppBar title.
    internal val topBarTitle = @androidx.compose.runtime.Composable {
        // stringResource reads resources from the current composition, so this lambda only works
        // when invoked inside a composable.
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.settings_title),
        )
    }

    // TopAppBar back icon.
    internal val backIcon = @androidx.compose.runtime.Composable {
        // The back icon gets a localized content description, so screen readers announce it; the
        // other icons here pass null.
        androidx.compose.material3.Icon(
            HisnIcons.back,
            androidx.compose.ui.res.stringResource(R.string.action_back),
        )
    }

    // Dialog button content slots.
    internal val importButton: @androidx.compose.runtime.Composable
        /**
         * The RowScope receiver matches the content slot of Material3 buttons, so this value can
         * be passed straight to a button's content parameter.
         */
        androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.action_import),
        )
    }

    /**
     * This reuses the action_cancel text, as the two biometric cancel lambdas do, but each dialog
     * gets its own value.
     */
    internal val csvCancelButton: @androidx.compose.runtime.Composable
        androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.action_cancel),
        )
    }

    internal val importIcon = @androidx.compose.runtime.Composable {
        // A null contentDescription makes this icon decorative to accessibility services.
        androidx.compose.material3.Icon(
            HisnIcons.`import`,
            contentDescription = null,
        )
    }

    // CSV preview dialog title.
    internal val csvPreviewTitle = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.csv_preview_title),
        )
    }

    internal val biometricDisableCancelButton: @androidx.compose.runtime.Composable
        androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.action_cancel),
        )
    }

    internal val biometricDisableTitle = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.biometric_disable_title),
        )
    }

    internal val biometricDisableMessage = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.biometric_disable_message),
        )
    }

    internal val biometricEnableButton: @androidx.compose.runtime.Composable
        androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.action_enable),
        )
    }

    internal val biometricEnableCancelButton: @androidx.compose.runtime.Composable
        androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.action_cancel),
        )
    }

    internal val keyIcon = @androidx.compose.runtime.Composable {
        // This icon is also decorative, so the dialog's text has to carry its meaning.
        androidx.compose.material3.Icon(
            HisnIcons.key,
            contentDescription = null,
        )
    }

    internal val biometricEnableTitle = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.biometric_enable_title),
        )
    }
}
