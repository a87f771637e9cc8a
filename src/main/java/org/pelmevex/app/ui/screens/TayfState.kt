/*
 * Module-internal enum with three values: Absent, Verified and Unverified.
 */
package org.pelmevex.app.ui.screens

internal enum class TayfState {
    Absent,
    Verified,
    Unverified,
}
