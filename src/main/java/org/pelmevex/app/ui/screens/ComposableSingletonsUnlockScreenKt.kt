package org.pelmevex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.pelmevex.app.R
import org.pelmevex.app.ui.components.FingerprintGlyph
import org.pelmevex.app.ui.components.HisnIcons

/**
 * Each lambda here captures nothing, so one shared instance serves every composition. The integer
 * key identifies its group, and false marks it untracked, which holds only while it reads no
 * outside state.
 */
internal object `ComposableSingletons$UnlockScreenKt` {
    // Content of the biometric unlock button.
    val `lambda$1641438828`: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            1641438828,
            false,
            @Composable { _: RowScope ->
                FingerprintGlyph(color = MaterialTheme.colorScheme.primary)
                // A 10dp gap keeps the glyph apart from the label inside the row.
                Spacer(Modifier.width(10.dp))
                Text(
                    text = stringResource(R.string.action_unlock_with_biometric),
                )
            },
        ) as @Composable() (RowScope.() -> Unit)

    val `lambda$-649388732`: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            -649388732,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = stringResource(R.string.action_continue),
                )
            },
        ) as @Composable() (RowScope.() -> Unit)

    val `lambda$297649154`: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            297649154,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = stringResource(R.string.action_cancel),
                )
            },
        ) as @Composable() (RowScope.() -> Unit)

    /**
     * The title and message take no row receiver, so unlike the button contents they fit slots
     * typed as plain composable lambdas.
     */
    val `lambda$1929062493`: @Composable() (() -> Unit) =
        composableLambdaInstance(
            1929062493,
            false,
            @Composable {
                Text(
                    text = stringResource(R.string.replace_vault_title),
                )
            },
        ) as @Composable() (() -> Unit)

    val `lambda$-1892385860`: @Composable() (() -> Unit) =
        composableLambdaInstance(
            -1892385860,
            false,
            @Composable {
                Text(
                    text = stringResource(R.string.replace_vault_message),
                )
            },
        ) as @Composable() (() -> Unit)

    // Content of the key file picker button.
    val `lambda$-1787423006`: @Composable() (RowScope.() -> Unit) =
        composableLambdaInstance(
            -1787423006,
            false,
            @Composable { _: RowScope ->
                Icon(
                    imageVector = HisnIcons.attachment,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                // The icon has no content description because the label already names the button,
                // and a second description would be read out twice.
                Spacer(Modifier.width(6.dp))
                Text(
                    text = stringResource(R.string.action_choose_key_file),
                )
            },
        ) as @Composable() (RowScope.() -> Unit)
}
