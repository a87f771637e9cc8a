package org.pelmevex.app.autofill

import android.content.Context
import org.pelmevex.app.data.VaultRepository

/**
 * Entry point for the autofill windows to reach the vault.
 *
 * [BrowserRegistry.attach] runs in the same call as the repository lookup, so the browser
 * allowlist is attached before the repository is handed out.
 */
object AutofillVault {

    /** Ensures the browser registry is attached, then returns the shared repository. */
    fun repository(context: Context): VaultRepository {
        // The allowlist is attached before the repository is returned, so browser checks made
        // afterwards see it.
        BrowserRegistry.attach(context)
        return VaultRepository.shared(context)
    }

    /**
     * Returns the repository after letting it settle any pending lock-on-idle decision through
     * [VaultRepository.lockIfIdle].
     */
    suspend fun settle(context: Context): VaultRepository {
        val repository = repository(context)
        // Callers receive the repository only after any pending idle lock has been applied.
        repository.lockIfIdle()
        return repository
    }
}
