/*
 * Supplies the inside of a biometric unlock button: a glyph in the theme's primary colour, a 10 dp
 * gap and the unlock label, placed left to right by the caller's row.
 */
package org.pelmevex.app.autofill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.pelmevex.app.R
import org.pelmevex.app.ui.components.FingerprintGlyph

/**
 * The RowScope receiver lambda matches a Material 3 button's content slot, so it can be passed as
 * that slot directly.
 */
internal val biometricButtonContent: @Composable RowScope.() -> Unit = {
    FingerprintGlyph(color = MaterialTheme.colorScheme.primary)
    Spacer(Modifier.width(10.dp))
    Text(stringResource(R.string.action_unlock_with_biometric))
}
