/*
 * Gives composables the HisnPalette from LocalHisnPalette; reading it only works inside a
 * composition.
 */
package org.pelmevex.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object HisnTheme {
    val palette: HisnPalette
        @Composable @ReadOnlyComposable
        get() = LocalHisnPalette.current
}
