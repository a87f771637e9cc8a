/*
 * Snapshot of the vault's lock state, open file details, biometric availability and dirty flag.
 */
package org.pelmevex.app.data

data class VaultStatus(
    val state: VaultState,
    val databaseName: String?,
    val filePath: String?,
    val hasBiometric: Boolean,
    val dirty: Boolean,
)
