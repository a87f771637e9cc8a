package org.pelmevex.app.ui.screens

import org.pelmevex.app.R
import org.pelmevex.app.ui.components.HisnIcons

// Composable lambda singletons for SettingsScreen's top bar and dialogs.
internal object `ComposableSingletons$SettingsScreenKt` {
    // TopAppBar title.
    internal val `lambda$-916739236` = @androidx.compose.runtime.Composable {
        // Held in an object, so each lambda is built once and the same instance is reused on every
        // recomposition. stringResource resolves against the current configuration, so the text
        // follows locale changes.
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.settings_title),
        )
    }

    // TopAppBar back icon.
    internal val `lambda$2025924284` = @androidx.compose.runtime.Composable {
        // Carries a content description so screen readers announce the back action. The icons
        // further down pass null instead.
        androidx.compose.material3.Icon(
            HisnIcons.back,
            androidx.compose.ui.res.stringResource(R.string.action_back),
        )
    }

    // Dialog button content slots.
    internal val `lambda$-652082828`: @androidx.compose.runtime.Composable
        androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.action_import),
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
     * directly as button content.
     */
    internal val `lambda$-660081802`: @androidx.compose.runtime.Composable
        androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.action_cancel),
        )
    }

    internal val `lambda$1184089082` = @androidx.compose.runtime.Composable {
        // Null description marks the icon as decorative, so accessibility services skip it.
        androidx.compose.material3.Icon(
            HisnIcons.`import`,
            contentDescription = null,
        )
    }

    // CSV preview dialog title.
    internal val `lambda$-967394053` = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.csv_preview_title),
        )
    }

    /**
     * Same text as the other cancel slots, but a separate instance.
     */
    internal val `lambda$-1491282809`: @androidx.compose.runtime.Composable
        androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.action_cancel),
        )
    }

    internal val `lambda$-176938270` = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.biometric_disable_title),
        )
    }

    internal val `lambda$-2119116735` = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.biometric_disable_message),
        )
    }

    /**
     * Used as the confirm label beside the cancel slot below.
     */
    internal val `lambda$476961884`: @androidx.compose.runtime.Composable
        androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.action_enable),
        )
    }

    internal val `lambda$-805210402`: @androidx.compose.runtime.Composable
        androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.action_cancel),
        )
    }

    internal val `lambda$-323110814` = @androidx.compose.runtime.Composable {
        // Decorative, like the import icon, so no description.
        androidx.compose.material3.Icon(
            HisnIcons.key,
            contentDescription = null,
        )
    }

    internal val `lambda$-964196957` = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Text(
            androidx.compose.ui.res.stringResource(R.string.biometric_enable_title),
        )
    }
}
