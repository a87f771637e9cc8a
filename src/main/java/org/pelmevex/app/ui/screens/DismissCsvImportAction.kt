/*
 * Wraps a view model as a no-argument callback that calls dismissCsvImport on it.
 */
package org.pelmevex.app.ui.screens

import org.pelmevex.app.ui.VaultViewModel

internal class DismissCsvImportAction(
    private val receiver: VaultViewModel,
    ) : () -> Unit {
    override fun invoke() = receiver.dismissCsvImport()
    /**
     * Equal only for the very same view model instance, which hashCode mirrors.
     */
    override fun equals(other: Any?) = other is DismissCsvImportAction && other.receiver === receiver
    override fun hashCode() = receiver.hashCode()
}
