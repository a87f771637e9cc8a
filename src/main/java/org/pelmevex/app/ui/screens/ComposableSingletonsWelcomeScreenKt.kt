/*
 * Holds the shared content lambda for the welcome screen's enter button, which draws a label in
 * the theme's titleSmall style.
 */
package org.pelmevex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.pelmevex.app.R

/**
 * Its lambda captures no state, so every composition of the button reuses one instance.
 */
internal object `ComposableSingletons$WelcomeScreenKt` {
    // Content of the enter button.
    val enterButton: @Composable() (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.gate_enter),
                style = MaterialTheme.typography.titleSmall,
            )
        }
}
