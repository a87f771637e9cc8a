package org.pelmevex.app.ui.screens

/**
 * Absent is its own case, kept apart from Unverified.
 */
private enum class TayfState {
    Absent,
    Verified,
    Unverified,
}
