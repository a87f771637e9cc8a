/*
 * Wraps a view model as a ThemeMode callback that passes each chosen mode to setThemeMode.
 */
package org.pelmevex.app.ui.screens

import org.pelmevex.app.data.ThemeMode
import org.pelmevex.app.ui.VaultViewModel

internal class ThemeModeSetter(
    private val receiver: VaultViewModel,
    ) : (ThemeMode) -> Unit {
    override fun invoke(mode: ThemeMode) = receiver.setThemeMode(mode)
    /**
     * Two setters are equal only when they wrap the very same view model instance, matching
     * hashCode.
     */
    override fun equals(other: Any?) = other is ThemeModeSetter && other.receiver === receiver
    override fun hashCode() = receiver.hashCode()
}
