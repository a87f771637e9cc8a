/*
 * Wraps a view model as an Int callback that hands each value to setClipboardClearSeconds.
 */
package org.pelmevex.app.ui.screens

import org.pelmevex.app.ui.VaultViewModel

internal class ClipboardClearSecondsSetter(
    private val receiver: VaultViewModel,
    ) : (Int) -> Unit {
    override fun invoke(seconds: Int) = receiver.setClipboardClearSeconds(seconds)
    /**
     * Two setters are equal only when they wrap the very same view model instance, matching
     * hashCode.
     */
    override fun equals(other: Any?) = other is ClipboardClearSecondsSetter && other.receiver === receiver
    override fun hashCode() = receiver.hashCode()
}
