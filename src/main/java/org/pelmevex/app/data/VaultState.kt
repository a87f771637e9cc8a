package org.pelmevex.app.data

/** Lock state of the vault. */
enum class VaultState {
    Locked,
    Unlocked,
    NoDatabase,
}
