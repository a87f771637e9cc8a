package org.pelmevex.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Hisn color roles, not hex values.
 */
data class HisnPalette(
    // ── Strength ramp (weak → strong). ──────────────
    val strong: Color,
    val weak: Color,
    /** Middle colour of the strength ramp. */
    val middling: Color,

    val brass: Color,
    val muted: Color,
    val outline: Color,
    val tintedFill: Color,

    // ── Neutral surface ladder. ───────────
    val raised: Color,
    val plate: Color,

    /** Top colour of the shield's vertical gradient. */
    val shield: Color,
    val shieldMerlon: Color,

    val isDark: Boolean,
) {
    /**
     * Horizontal gradient across the strength ramp: weak → middling → strong.
     */
    val copperRamp: Brush get() = Brush.horizontalGradient(listOf(weak, middling, strong))

    /** The shield's fill, from [shield] down to copperDeep. */
    val shieldFill: Brush get() = Brush.verticalGradient(listOf(shield, copperDeep))

    /**
     * Strength hue for a score, clamped to 0..4: 0 and 1 are weak, 2 middling,
     * 3 copperLight, 4 strong.
     */
    fun strengthColor(score: Int): Color = when (score.coerceIn(0, 4)) {
        // Clamping sends out-of-range scores to the ends: -2 lands here, 7 on strong.
        0 -> weak
        // Scores 0 and 1 share the weak hue, so five scores show four colours.
        1 -> weak
        2 -> middling
        // Score 3 uses copperLight, not a palette field, between middling and strong.
        3 -> copperLight
        else -> strong
    }
}
