/*
 * Holds fixed composable lambdas for the unlock screen, read from theme values and string
 * resources only when composed. The RowScope lambdas give button content laid out in a row, and
 * the two plain lambdas fill slots with no row receiver. Because text resolves through
 * stringResource at composition time, the shared instances still follow the current locale.
 */
package org.pelmevex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.pelmevex.app.R
import org.pelmevex.app.ui.components.FingerprintGlyph
import org.pelmevex.app.ui.components.HisnIcons

/**
 * Each lambda here captures nothing, so one shared instance serves every composition.
 */
internal object `ComposableSingletons$UnlockScreenKt` {
    // Content of the biometric unlock button.
    val biometricButton: @Composable() (RowScope.() -> Unit) =
        {
            FingerprintGlyph(color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Text(
                text = stringResource(R.string.action_unlock_with_biometric),
            )
        }

    /**
     * Label-only content with no icon, unlike the biometric and key file buttons.
     */
    val continueButton: @Composable() (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.action_continue),
            )
        }

    /**
     * Same shape as the continue content; only the string resource differs.
     */
    val cancelButton: @Composable() (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.action_cancel),
            )
        }

    /**
     * Has no RowScope receiver, so it fits slots that expect a plain composable, such as a title.
     */
    val replaceTitle: @Composable() (() -> Unit) =
        {
            Text(
                text = stringResource(R.string.replace_vault_title),
            )
        }

    /**
     * Pairs with the title above to give the body text of the same replace prompt.
     */
    val replaceMessage: @Composable() (() -> Unit) =
        {
            Text(
                text = stringResource(R.string.replace_vault_message),
            )
        }

    // Content of the key file picker button.
    val keyFileButton: @Composable() (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = HisnIcons.attachment,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = stringResource(R.string.action_choose_key_file),
            )
        }
}
