/*
 * Builds the app's Material theme. HisnTheme resolves dark or light from the ThemeMode, reads the
 * matching colour resources and maps them onto the Material 3 colour roles. It also builds a
 * HisnPalette from the same colours for the app's own components. The palette is exposed through
 * LocalHisnPalette, and the scheme and Almarai typography through MaterialTheme, so content inside
 * HisnTheme can read both. Reading the palette outside HisnTheme throws.
 */
package org.pelmevex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.pelmevex.app.R
import org.pelmevex.app.data.ThemeMode

/** Static: the palette changes only with the theme mode, which recomposes everything anyway. */
val LocalHisnPalette = staticCompositionLocalOf<HisnPalette> { error("HisnPalette read outside HisnTheme") }

/**
 * Only regular and bold faces are given, so other weights have no face of their own in this
 * family.
 */
private val almarai = FontFamily(Font(R.font.almarai_regular), Font(R.font.almarai_bold, FontWeight.Bold))

/** Material's default type scale, set in the app font. */
private val hisnTypography = Typography().run {
    // A local extension, so it applies only to the fifteen styles below; copy keeps each style's
    // size, weight and spacing and swaps only the family.
    fun TextStyle.withAppFont() = copy(fontFamily = almarai)
    copy(
        displayLarge = displayLarge.withAppFont(), displayMedium = displayMedium.withAppFont(), displaySmall = displaySmall.withAppFont(),
        headlineLarge = headlineLarge.withAppFont(), headlineMedium = headlineMedium.withAppFont(), headlineSmall = headlineSmall.withAppFont(),
        titleLarge = titleLarge.withAppFont(), titleMedium = titleMedium.withAppFont(), titleSmall = titleSmall.withAppFont(),
        bodyLarge = bodyLarge.withAppFont(), bodyMedium = bodyMedium.withAppFont(), bodySmall = bodySmall.withAppFont(),
        labelLarge = labelLarge.withAppFont(), labelMedium = labelMedium.withAppFont(), labelSmall = labelSmall.withAppFont(),
    )
}

/** Hisn colours, palette and font for [content]; [mode] System follows the device's dark setting. */
@Composable
fun HisnTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // The when is used as a value with no else branch, so a new ThemeMode fails to compile until
    // it is mapped to dark or light.
    val dark = when (mode) {
        ThemeMode.Dark -> true
        ThemeMode.Light -> false
        ThemeMode.System -> isSystemInDarkTheme()
    }
    // Role colours come as light/dark resource pairs; copper, muted and rust below are shared by
    // both modes.
    val bg = colorResource(if (dark) R.color.hisn_bg_dark else R.color.hisn_bg_light)
    val surface = colorResource(if (dark) R.color.hisn_surface_dark else R.color.hisn_surface_light)
    val on = colorResource(if (dark) R.color.hisn_on_dark else R.color.hisn_on_light)
    // Deep copper keeps contrast on the light background, the strong one on the dark.
    val accent = colorResource(if (dark) R.color.hisn_copper_strong else R.color.hisn_copper_deep)
    val brass = colorResource(if (dark) R.color.hisn_brass_strong else R.color.hisn_brass)
    val copper = colorResource(R.color.hisn_copper)
    val muted = colorResource(R.color.hisn_muted)
    // Rust becomes the error colour, and its content colour is the dark-mode on colour in both
    // modes.
    val rust = colorResource(R.color.hisn_rust)
    // Dark ink reads on the mid-tone copper and brass fills in both modes.
    val ink = colorResource(R.color.hisn_bg_dark)
    // Container, inverse and tint roles are set too, else they keep the base scheme's purple.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = accent, onPrimary = bg, primaryContainer = copper, onPrimaryContainer = ink,
        inversePrimary = copper, secondary = brass, onSecondary = ink, secondaryContainer = surface,
        onSecondaryContainer = on, tertiary = copper, onTertiary = ink, background = bg, onBackground = on,
        surface = bg, onSurface = on, surfaceVariant = surface, onSurfaceVariant = muted, surfaceTint = accent,
        inverseSurface = on, inverseOnSurface = bg, error = rust, onError = colorResource(R.color.hisn_on_dark),
        outline = muted, surfaceContainerLowest = bg, surfaceContainerLow = surface, surfaceContainer = surface,
        surfaceContainerHigh = surface, surfaceContainerHighest = surface,
    )
    // The strength ramp reuses scheme colours: weak is rust, middling is copper and strong is the
    // accent. The outline is muted at 40% alpha and the tinted fill is copper at 12%. Raised and
    // plate match surfaceVariant and background in the scheme.
    val palette = HisnPalette(
        strong = accent, weak = rust, middling = copper, brass = brass, muted = muted,
        outline = muted.copy(alpha = 0.4f), tintedFill = copper.copy(alpha = 0.12f),
        raised = surface, plate = bg,
        shield = colorResource(R.color.hisn_icon_shield), shieldMerlon = colorResource(R.color.hisn_icon_merlon),
        isDark = dark,
    )
    // The provider wraps MaterialTheme, so content inside sees both the palette and the scheme.
    CompositionLocalProvider(LocalHisnPalette provides palette) {
        MaterialTheme(colorScheme = scheme, typography = hisnTypography, content = content)
    }
}
