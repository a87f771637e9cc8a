/*
 * Lists the kinds of vault failure that a VaultException carries as its error.
 */
package org.pelmevex.app.data

/** Classification of vault failures. */
enum class VaultError {
    NoDatabase,
    Locked,
    InvalidCredentials,
    CorruptFile,
    NotFound,
    Invalid,
    Io,
    SaveFailed,
    MergeFailed,
    Biometric,
}
