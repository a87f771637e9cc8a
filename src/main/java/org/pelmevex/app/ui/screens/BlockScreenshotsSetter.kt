/*
 * Wraps a view model as a Boolean callback that passes each toggle to setBlockScreenshots.
 */
package org.pelmevex.app.ui.screens

import org.pelmevex.app.ui.VaultViewModel

internal class BlockScreenshotsSetter(
    private val receiver: VaultViewModel,
    ) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = receiver.setBlockScreenshots(enabled)
    /**
     * Equality depends only on identity of the wrapped view model, so hashCode uses it too.
     */
    override fun equals(other: Any?) = other is BlockScreenshotsSetter && other.receiver === receiver
    override fun hashCode() = receiver.hashCode()
}
