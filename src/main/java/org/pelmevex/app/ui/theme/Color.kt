package org.pelmevex.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Same value as R.color.hisn_copper_deep; a constant because HisnPalette reads it outside composition. */
val copperDeep = Color(0xFF8A4B22)

/** Light copper for score 3 of the strength ramp; it has no colour resource. */
val copperLight = Color(0xFFDB9A5E)
